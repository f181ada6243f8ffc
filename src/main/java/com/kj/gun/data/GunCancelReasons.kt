/*
 * Shows a fixed list of cancel reasons in a single-choice dialog and reports the chosen text, or
 * null when the user backs out, through one callback. The positive button is wired in the show
 * listener so that it stays disabled until a reason is picked and does not close the dialog by
 * itself.
 */
package com.kj.gun.data

import android.app.Activity
import android.widget.Button

import androidx.appcompat.app.AlertDialog

/**
 * 扫码取消原因清单。
 */
object GunCancelReasons {

    /** 可选的取消原因 */
    val REASONS: List<String> = listOf(
        "扫错货品/批次，重扫",
        "数量录错，重录",
        "收货差异，重新核对",
        "客户/单据要求取消",
        "现场主管安排取消"
    )

    /**
     * 弹单选框（默认不选中），用户确定后回调选中原因；取消回调 null。
     */
    fun choose(activity: Activity, onPicked: (String?) -> Unit) {
        // Returns without ever calling onPicked when the activity is finishing.
        if (activity.isFinishing) return
        var index = -1   // 必须显式点选才有效，未选时"确定"不响应
        var positiveBtn: Button? = null   // 用户选中前"确定"按钮置灰
        val dialog = AlertDialog.Builder(activity)
            .setTitle("请选择取消原因")
            .setSingleChoiceItems(REASONS.toTypedArray(), -1) { _, which ->
                index = which
                // 用户选中原因后才启用"确定"
                positiveBtn?.isEnabled = (which in REASONS.indices)
            }
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", null)   // 点击处理在 OnShow 里设置，避免自动关闭
            .create()
        // positiveBtn exists only after show, so the enabled state is recomputed here from index.
        dialog.setOnShowListener {
            val btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveBtn = btn
            btn.isEnabled = (index in REASONS.indices)
            btn.setOnClickListener {
                val reason = REASONS.getOrNull(index)
                // Guards a click made while index is still -1.
                if (reason.isNullOrEmpty()) return@setOnClickListener
                dialog.dismiss()
                onPicked(reason)
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                dialog.dismiss()
                onPicked(null)
            }
        }
        // Back press or an outside touch reports null here; the cancel button only calls dismiss,
        // which does not fire this listener, so null is sent once.
        dialog.setOnCancelListener { onPicked(null) }
        dialog.show()
    }
}
