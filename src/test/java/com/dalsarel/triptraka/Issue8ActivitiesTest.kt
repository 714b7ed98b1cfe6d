package com.dalsarel.triptraka

import host.MapRenderer
import com.dalsarel.triptraka.activities.DailyActivityPageBr
import com.dalsarel.triptraka.activities.SelectPOIPage
import com.google.android.gms.maps.model.LatLng
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.google.gson.JsonParser
import com.dalsarel.triptraka.helpers.repository.BrTripRepository

/** J17: a port's daily activities, another port picked there, and back to the map on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue8ActivitiesTest {
    @get:Rule val standIn = Issue8.StandIn()

    @Test
    fun dailyActivitiesOfAPortThenAnotherPortAndBackToTheMapOnIt() {
        val map = Issue8.openMap(Issue8.startOnCruise("T100"))
        Issue8.tapPort(map, "Budapest")
        Issue8.click(map, R.id.layout_btn_activity)
        val toDaily = AppStart.nextStarted(10000)
        val daily = Issue8.open<DailyActivityPageBr>(toDaily)
        val tour = daily.recyclerView.getChildAt(Issue8.rows(daily).indexOfFirst { it.contains("Budapest city tour") })
        tour.performClick()
        AppStart.idle(300)
        assertEquals(View.VISIBLE, tour.findViewById<View>(R.id.layout_more_info).visibility)
        assertEquals("May 02 - Budapest", daily.txtName.text.toString())

        Issue8.click(daily, R.id.layout_poi)
        val toSelect = AppStart.nextStarted(10000)
        val select = Issue8.open<SelectPOIPage>(toSelect)
        val ports = Issue8.rows(select)
        assertTrue(ports.toString(), ports[2].contains("Vienna"))
        select.recyclerView.getChildAt(2).performClick()
        Issue8.returnResult(daily, toSelect, select)
        AppStart.idleUntil("Vienna's excursions") { Issue8.rows(daily).any { it.contains("Vienna by bike") } }
        assertEquals("May 05 - Vienna", daily.txtName.text.toString())

        daily.onBackPressed()
        Issue8.returnResult(map, toDaily, daily)
        assertEquals("Vienna", map.bottomSheet.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals(listOf("newLatLng", LatLng(48.2082, 16.3738)), MapRenderer.camera)
    }

    @Test
    fun aPortWithNoActivitiesOnTheDeviceFetchesThemAndKeepsThem() {
        val map = Issue8.openMap(Issue8.startOnCruise("T100"))
        // Passau had no excursions when the cruise was loaded; the operator has added one since.
        standIn.server.editSeed { seed ->
            seed.getAsJsonArray("Trips")[0].asJsonObject.getAsJsonArray("Activities").add(JsonParser.parseString(
                """{"Id": "A9", "POIId": "P5", "POIName": "Passau", "Key": "509", "Type": "INC", "Name": "Passau cathedral organ", "Day": 8, "Date": "2027-05-09", "CanSelect": true, "Order": 9, "Durations": {"Total": "1h"}, "Paces": {"Regular": "REG"}}"""))
        }
        Issue8.tapPort(map, "Passau")
        Issue8.click(map, R.id.layout_btn_activity)
        val daily = Issue8.open<DailyActivityPageBr>()

        AppStart.idleUntil("Passau's excursion") { Issue8.rows(daily).any { it.contains("Passau cathedral organ") } }
        assertEquals(listOf("A9"), BrTripRepository(daily).findAllActivities("T100", "P5", 8).map { it.id })
    }
}
