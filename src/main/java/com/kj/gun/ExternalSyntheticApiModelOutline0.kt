package com.kj.gun

import com.kj.gun.ui.widget.ScanEditText

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(scanEditText: ScanEditText, show: Boolean) {
        scanEditText.setShowSoftInputOnFocus(show)
    }
}
