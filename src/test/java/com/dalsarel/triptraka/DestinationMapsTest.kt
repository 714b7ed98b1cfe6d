package com.dalsarel.triptraka

import com.dalsarel.triptraka.activities.BrPOIMapsPage
import com.dalsarel.triptraka.activities.ViewDestinationMapPage
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A port's destination maps, one opened directly, several listed first. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class DestinationMapsTest {
    @get:Rule val standIn = MapSteps.StandIn()

    @Test
    fun onePortMapOpensAtOnceAndSeveralAreListedFirst() {
        val map = MapSteps.openMap(MapSteps.startOnCruise("T100"))
        val media = standIn.server.baseUrl() + "files/media/"
        MapSteps.tapPort(map, "Vienna")
        MapSteps.click(map, R.id.btn_viewmap)
        assertEquals(media + "map-p3.png", AppStart.nextStarted(10000).getStringExtra("map_url"))

        MapSteps.tapPort(map, "Budapest")
        MapSteps.click(map, R.id.btn_viewmap)
        val next = AppStart.nextStarted(10000)
        val list = MapSteps.open<BrPOIMapsPage>(next)
        assertEquals(2, MapSteps.rows(list).size)
        // Tapping the main layout of the second row starts that map's viewer.
        list.recyclerView.getChildAt(1).findViewById<android.view.View>(R.id.layout_main).performClick()
        val page = MapSteps.open<ViewDestinationMapPage>()
        assertEquals(media + "map-p1-castle.png", page.intent.getStringExtra("map_url"))
    }

    @Test
    fun aReplacedPortMapIsKeptForTheNextTimeThePortIsOpened() {
        val map = MapSteps.openMap(MapSteps.startOnCruise("T100"))
        MapSteps.tapPort(map, "Vienna")
        MapSteps.click(map, R.id.btn_viewmap)
        AppStart.nextStarted(10000)
        // The seed writes the path with a leading "~/"; the assertions below expect it resolved
        // against the server's base URL.
        standIn.server.editSeed { it.getAsJsonObject("PoiMaps").getAsJsonArray("P3")[0].asJsonObject.addProperty("Path", "~/files/media/map-p3-2027.png") }

        MapSteps.click(map, R.id.btn_viewmap)
        assertEquals(standIn.server.baseUrl() + "files/media/map-p3-2027.png", AppStart.nextStarted(10000).getStringExtra("map_url"))
        // The repository's stored map for the port carries the replaced path as well, not only the
        // started intent.
        assertEquals(standIn.server.baseUrl() + "files/media/map-p3-2027.png", BrTripRepository(map).findPOIMap(3)!!.path)
    }
}
