/*
 * Covers the receiving location page and the vehicle and container info pages opened from it. A
 * scanned location must be a known receiving location, matched regardless of case, before the line
 * moves on to the receive or serial receive page. A lone default location is taken without any
 * scan. Saved vehicle and container records are listed under the form.
 */
package com.kj.gun.ui.task

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The receiving location of a RECEIVE line, and the order's vehicles and containers. */
class ReceivingTest : TaskScreenTest() {

    @Test
    fun candidatesRefuseAnUnknownLocationAndASerialLineGoesToSnReceive() {
        val page = openLine("RECEIVE", 1)
        page.expect("请扫描或选择收货库位")
        val candidates = page.findViewById<LinearLayout>(R.id.llCandidates)
        assertEquals(listOf("RCV-01 收货暂存1", "RCV-02 收货暂存2"),
            (0 until candidates.childCount).map { (candidates.getChildAt(it) as TextView).text.toString() })

        page.scan(R.id.etLocationCode, "A-01-01")
        page.expect("库位不存在或不是收货库位：A-01-01")
        // The refusal appears both as status text and as the latest toast.
        assertEquals("库位不存在或不是收货库位：A-01-01", ShadowToast.getTextOfLatestToast())

        page.scan(R.id.etLocationCode, "rcv-02")
        val open = awaitStarted()
        assertOpened(ReceiveSnActivity::class.java, open)
        assertEquals("L-RCV02", open.getStringExtra("locationId"))
        assertEquals("RCV-02 收货暂存2", open.getStringExtra("locationLabel"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun theLoneDefaultLocationIsTakenAtOnce() {
        // In this company context the page chooses nothing: it opens the receive page at once with
        // its only location.
        inCompanyC2()
        val page = openLine("RECEIVE")
        val open = awaitStarted()
        assertOpened(ReceiveActivity::class.java, open)
        assertEquals("L2-RCV01", open.getStringExtra("locationId"))
        assertEquals("TI2-R1", JSONObject(open.getStringExtra("itemJson")!!).getString("id"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun vehiclesAndContainersAreSavedAndListed() {
        val receiving = openLine("RECEIVE")
        receiving.click(R.id.btnVehicleInfo)
        val vehicle = follow()
        assertEquals(listOf("暂无记录"), listed(vehicle))
        vehicle.click(R.id.btnSave)
        vehicle.expect("请先填车牌号")
        vehicle.type(R.id.etCode, "粤B12345")
        vehicle.type(R.id.etName, "李四")
        vehicle.type(R.id.etExtra, "13800000000")
        vehicle.click(R.id.btnSave)
        vehicle.expect("共 1 条")
        assertEquals("粤B12345  司机 李四  电话 13800000000", listed(vehicle).single())
        // A save clears the code box for the next entry.
        assertEquals("", vehicle.text(R.id.etCode))

        receiving.click(R.id.btnContainerInfo)
        val container = follow()
        container.click(R.id.btnSave)
        container.expect("请先填柜号")
        container.type(R.id.etCode, "MSKU1234567")
        container.type(R.id.etName, "SL001")
        container.click(R.id.etExtra)
        shadowOf(shownDialog("箱型")).clickOnItem(2)
        // The dialog shows a display label, while the saved record lists the type code 40HQ.
        assertEquals("40尺高柜", container.text(R.id.etExtra))
        container.click(R.id.btnSave)
        container.expect("共 1 条")
        assertEquals("MSKU1234567  封号 SL001  箱型 40HQ", listed(container).single())
    }

    private fun listed(page: Activity): List<String> {
        val list = page.findViewById<LinearLayout>(R.id.llList)
        // The result of idleUntil is ignored, so a list that never fills comes back empty and the
        // caller's assertion fails instead.
        Host.idleUntil { list.childCount > 0 }
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }
}
