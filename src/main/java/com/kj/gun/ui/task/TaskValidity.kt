/*
 * Treats an error message as meaning the task is invalidated when it contains any of four fixed
 * substrings.
 */
package com.kj.gun.ui.task

/**
 * 任务有效性判定：按错误消息中的关键词判断任务是否已失效。
 */
object TaskValidity {

    /** 消息是否表示"任务已失效" */
    fun isInvalidated(msg: String): Boolean {
        if (msg.isEmpty()) return false
        return msg.contains("任务已失效") ||
            msg.contains("来源出库单明细不存在") ||
            msg.contains("来源入库单明细不存在") ||
            msg.contains("未关联有效的移库明细")
    }
}
