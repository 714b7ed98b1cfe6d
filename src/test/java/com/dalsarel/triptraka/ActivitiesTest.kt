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

/** A port's daily activities, another port picked there, and back to the map on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ActivitiesTest {
    @get:Rule val standIn = MapSteps.StandIn()

    @Test
    fun dailyActivitiesOfAPortThenAnotherPortAndBackToTheMapOnIt() {
        // Trip id T100 is also the key the second test passes to the repository.
        val map = MapSteps.openMap(MapSteps.startOnCruise("T100"))
        MapSteps.tapPort(map, "Budapest")
        MapSteps.click(map, R.id.layout_btn_activity)
        // Runs the main looper until the map starts an activity, failing after 10 s; the intent is
        // kept so the daily page's result can be delivered back to the map.
        val toDaily = AppStart.nextStarted(10000)
        val daily = MapSteps.open<DailyActivityPageBr>(toDaily)
        // The row is found by its text, not a fixed position; if no row holds it, indexOfFirst
        // gives -1, getChildAt returns null and the click throws.
        val tour = daily.recyclerView.getChildAt(MapSteps.rows(daily).indexOfFirst { it.contains("Budapest city tour") })
        tour.performClick()
        // Gives the click 300 ms of looper time to expand the row before its more-info section is
        // checked.
        AppStart.idle(300)
        assertEquals(View.VISIBLE, tour.findViewById<View>(R.id.layout_more_info).visibility)
        assertEquals("May 02 - Budapest", daily.txtName.text.toString())

        MapSteps.click(daily, R.id.layout_poi)
        // This intent belongs to the daily page's request, so the picked port goes back to the
        // daily page, not to the map.
        val toSelect = AppStart.nextStarted(10000)
        val select = MapSteps.open<SelectPOIPage>(toSelect)
        val ports = MapSteps.rows(select)
        // The message prints the whole row list if the third row is not Vienna, before that row is
        // clicked.
        assertTrue(ports.toString(), ports[2].contains("Vienna"))
        select.recyclerView.getChildAt(2).performClick()
        // After the picker's result arrives the daily page reloads, so idleUntil waits, up to its
        // default 30 s, for a Vienna excursion.
        MapSteps.returnResult(daily, toSelect, select)
        AppStart.idleUntil("Vienna's excursions") { MapSteps.rows(daily).any { it.contains("Vienna by bike") } }
        assertEquals("May 05 - Vienna", daily.txtName.text.toString())

        daily.onBackPressed()
        // The daily page's result reaches the map through the intent from the first nextStarted,
        // and the map must then show Vienna in its bottom sheet.
        MapSteps.returnResult(map, toDaily, daily)
        assertEquals("Vienna", map.bottomSheet.findViewById<TextView>(R.id.txt_title).text.toString())
        // MapRenderer records the last camera call as its kind and target; Vienna's coordinates
        // show the camera followed the port picked on the daily page, not Budapest.
        assertEquals(listOf("newLatLng", LatLng(48.2082, 16.3738)), MapRenderer.camera)
    }

    @Test
    fun aPortWithNoActivitiesOnTheDeviceFetchesThemAndKeepsThem() {
        val map = MapSteps.openMap(MapSteps.startOnCruise("T100"))
        // Passau had no excursions when the cruise was loaded; the operator has added two since, one without durations.
        standIn.server.editSeed { seed ->
            seed.getAsJsonArray("Trips")[0].asJsonObject.getAsJsonArray("Activities").add(JsonParser.parseString(
                """{"Id": "A9", "POIId": "P5", "POIName": "Passau", "Key": "509", "Type": "INC", "Name": "Passau cathedral organ", "Day": 8, "Date": "2027-05-09", "CanSelect": true, "Order": 9, "Durations": {"Total": "1h"}, "Paces": {"Regular": "REG"}}"""))
            // Both added activities use POIId P5 and Day 8, the same keys the repository is
            // queried with at the end.
            seed.getAsJsonArray("Trips")[0].asJsonObject.getAsJsonArray("Activities").add(JsonParser.parseString(
                """{"Id": "A10", "POIId": "P5", "POIName": "Passau", "Key": "510", "Type": "INC", "Name": "Passau at leisure", "Day": 8, "Date": "2027-05-09", "CanSelect": true, "Order": 10, "Paces": {"Regular": "REG"}}"""))
        }
        MapSteps.tapPort(map, "Passau")
        MapSteps.click(map, R.id.layout_btn_activity)
        // Opened without the started intent, as no result needs to flow back to the map here.
        val daily = MapSteps.open<DailyActivityPageBr>()

        // Both added names must be in the rows at the same time before the repository is read.
        AppStart.idleUntil("Passau's excursions") { MapSteps.rows(daily).let { rows -> rows.any { it.contains("Passau cathedral organ") } && rows.any { it.contains("Passau at leisure") } } }
        // Reads the repository with the page as context for trip T100, port P5 and day 8; ids are
        // sorted so order does not matter, and as strings "A10" sorts before "A9".
        assertEquals(listOf("A10", "A9"), BrTripRepository(daily).findAllActivities("T100", "P5", 8).map { it.id!! }.sorted())
    }
}
