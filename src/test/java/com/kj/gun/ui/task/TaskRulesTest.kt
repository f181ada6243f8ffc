/*
 * Pins the outbound step status gates, the default pack mode from order mode then transport, and
 * which messages mark a task line invalidated.
 */
package com.kj.gun.ui.task

import com.kj.gun.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the outbound and task work pages rest on: status gates, default pack mode, invalidated lines. */
class TaskRulesTest {

    private val statuses = listOf("DRAFT", "CONFIRMED", "ALLOCATED", "PICKED", "REVIEWED", "PACKED", "LOADED", "COMPLETED", "CANCELLED")

    @Test
    fun eachOutboundStepIsAllowedOnlyFromItsStatuses() {
        // Each later step admits one more status: review only PICKED, completion PICKED to LOADED;
        // earlier and closed statuses pass none.
        assertEquals(listOf("PICKED"), statuses.filter(Api::canOutboundReview))
        assertEquals(listOf("PICKED", "REVIEWED"), statuses.filter(Api::canOutboundPack))
        assertEquals(listOf("PICKED", "REVIEWED", "PACKED"), statuses.filter(Api::canOutboundLoad))
        assertEquals(listOf("PICKED", "REVIEWED", "PACKED", "LOADED"), statuses.filter(Api::canOutboundComplete))
        // Status is trimmed and case-folded first.
        assertTrue(Api.canOutboundPack(" reviewed "))
    }

    @Test
    fun packModeFollowsTheOrderThenTheTransport() {
        // A blank order mode falls back on transport: EXP, trimmed and in any case, gives CARTON,
        // others PALLET.
        assertEquals("CARTON", Api.defaultOutboundPackMode("", " exp"))
        assertEquals("PALLET", Api.defaultOutboundPackMode("", "LTL"))
        assertEquals("PALLET", Api.defaultOutboundPackMode(" pallet", "EXP"))
        assertEquals("CARTON", Api.defaultOutboundPackMode("carton", "FTL"))
        assertEquals("PALLET", Api.defaultOutboundPackMode("box", "ROAD"))
    }

    @Test
    fun onlyInvalidatedLineMessagesLockTheEntry() {
        // Only messages about a missing or unlinked source line lock the entry.
        listOf("任务已失效：明细不存在", "来源出库单明细不存在", "来源入库单明细不存在", "未关联有效的移库明细")
            .forEach { assertTrue(it, TaskValidity.isInvalidated(it)) }
        listOf("", "明细已完成，不能继续作业", "超过待移数量：待移 5").forEach { assertFalse(it, TaskValidity.isInvalidated(it)) }
    }
}
