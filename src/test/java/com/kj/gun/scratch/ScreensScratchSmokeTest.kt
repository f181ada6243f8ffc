package com.kj.gun.scratch

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.kj.gun.R
import com.kj.gun.ui.task.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensScratchSmokeTest {
    private val item = """{"id":"TI1","task_id":"T1","warehouse_id":"W1","document_id":"O1","document_item_id":"OI1","item_code":"A1","item_name":"货品A","plan_quantity":"10","actual_quantity":"2","status":"PROCESSING","item_is_lot_managed":"1","item_is_shelf_life_managed":"1"}"""
    private fun intent(cls: Class<*>) = Intent(RuntimeEnvironment.getApplication(), cls)
        .putExtra("itemJson", item).putExtra("taskKey", "RECEIVE").putExtra("locationId", "L1").putExtra("locationLabel", "R-01")

    @Test fun inflateAll() {
        for (cls in listOf(ReceiveActivity::class.java, ReceiveSnActivity::class.java, PalletizeActivity::class.java,
                ItemQueryActivity::class.java, OperationRecordActivity::class.java)) {
            val c = Robolectric.buildActivity(cls as Class<android.app.Activity>, intent(cls)).setup()
            val a = c.get()
            println(cls.simpleName + " status=" + a.findViewById<TextView>(R.id.tvStatus)?.text + " finishing=" + a.isFinishing)
        }
    }
}
