package com.dalsarel.triptraka

import host.MapRenderer
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.dalsarel.triptraka.activities.BrCruiseMapPage
import com.dalsarel.triptraka.activities.ItineraryMapMessagePage
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.widgets.ViewWeather
import com.google.gson.JsonArray
import org.robolectric.shadows.ShadowDialog
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The itinerary map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class MapTest {
    @get:Rule val standIn = MapSteps.StandIn()

    @Test
    fun mapShowsThePortsTheSailedRouteTheShipAndEachPortsWeather() {
        // Reseeds T200 to have started seven days ago and to end in seven days, so the server
        // reports a ship position along the route.
        standIn.underWay()
        val map = MapSteps.openMap(MapSteps.startOnCruise("T200"))

        // Ports are the titled markers; the ship is the one marker with a null title.
        val ports = MapRenderer.markers.filter { it.title != null }
        assertEquals(listOf("Bergen", "Alesund", "Tromso"), ports.map { it.title })
        // One photo is shown per port, so three.
        assertEquals(3, map.vgFeaturePhotos!!.childCount)
        // The red route is the stretch sailed so far (the start of the seeded route), and the
        // ship sits where it ends.
        val route = MapRenderer.polylines.single { it.color == Color.RED }.points
        // Only the start of the red route is fixed: it begins with the first two points of the
        // seeded route.
        assertEquals(listOf(LatLng(60.3913, 5.3221), LatLng(62.4722, 6.1495)), route.take(2))
        // The ship marker sits on the red route's final point.
        assertEquals(route.last(), MapRenderer.markers.single { it.title == null }.position)

        MapSteps.tapPort(map, "Tromso")
        // The weather button appears only after Tromso's forecast has loaded.
        AppStart.idleUntil("Tromso's weather") { map.bottomSheet.btnWeather.visibility == View.VISIBLE }
        assertEquals("Tromso", map.bottomSheet.findViewById<TextView>(R.id.txt_title).text.toString())
        // The day's weather gives Celsius and Fahrenheit together.
        assertEquals("-4°C / 25°F", map.bottomSheet.txtDayWeather.text.toString())
        map.bottomSheet.btnWeather.performClick()
        // After the weather button is tapped, the first child of viewWeatherData holds the first
        // day's forecast.
        val day = map.bottomSheet.viewWeatherData.getChildAt(0) as ViewWeather
        assertEquals("Snow", day.findViewById<TextView>(R.id.txt_weather_desc).text.toString())
        // With the forecast open, a port without one shows none.
        MapSteps.tapPort(map, "Bergen")
        // Bergen has no forecast, so its button is gone, and the forecast panel opened for Tromso
        // is hidden as well.
        AppStart.idleUntil("Bergen's sheet") { map.bottomSheet.btnWeather.visibility == View.GONE }
        assertEquals(View.GONE, map.bottomSheet.viewWeatherData.visibility)

        MapSteps.click(map, R.id.btn_share)
        // Sharing goes through a chooser; the share intent itself sits in its EXTRA_INTENT.
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the server's web page for T200.
        assertEquals(standIn.server.baseUrl() + "web/share-T200.html", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aPortWithoutForecastOrMapHidesThemAndTappingTheMapOrRefreshing() {
        standIn.underWay()
        val map = MapSteps.openMap(MapSteps.startOnCruise("T200"))
        MapSteps.tapPort(map, "Bergen")
        AppStart.idleUntil("Bergen's weather request") { map.bottomSheet.btnWeather.visibility == View.GONE }
        // Bergen has no map, so its view-map text is gone too.
        assertEquals(View.GONE, map.bottomSheet.txtViewMap.visibility)

        (MapRenderer.listeners.getValue("setOnMapClickListener") as com.google.android.gms.maps.internal.zzal).zzb(LatLng(61.0, 5.0))
        AppStart.idleUntil("the sheet to close") { map.bottomSheet.behaviourState() == BottomSheetBehavior.STATE_COLLAPSED }

        // The shapes drawn so far; refreshing must remove all of them and draw again four markers
        // (three ports and the ship) and two polylines.
        val drawn = MapRenderer.shapes.filter { !it.removed }
        MapSteps.click(map, R.id.btn_refresh)
        AppStart.idleUntil("the redrawn map") { drawn.all { it.removed } && MapRenderer.markers.size == 4 && MapRenderer.polylines.size == 2 }
        assertEquals(3, map.vgFeaturePhotos!!.childCount)
    }

    @Test
    fun aMapOpenedLaterDrawsTheStoredRouteThenTheShipsProgressSinceThen() {
        standIn.underWay()
        val home = MapSteps.startOnCruise("T200")
        // Once the home has started, the server is moved on to fourteen days since departure, so
        // the map opened next finds the ship further along than the stored route.
        standIn.server.editSeed { MapSteps.departed(it, 14) }
        MapSteps.openMap(home)
        // Lists the point count of every red polyline drawn, in drawing order, removed ones
        // included.
        val red = { MapRenderer.shapes.mapNotNull { (it.options as? PolylineOptions)?.takeIf { o -> o.color == Color.RED }?.points?.size } }
        AppStart.idleUntil("the route sailed since") { red().size == 2 }
        // The first red line is the stored route with three points; the second, drawn after the
        // server's update, has four.
        assertEquals(listOf(3, 4), red())
        assertEquals(LatLng(67.2804, 14.4049), MapRenderer.markers.single { it.title == null }.position)
    }

    @Test
    fun theFeaturesMessageComesFirstUntilTheUserTicksDontShowAgain() {
        // T101 is not under way, so the home's map button opens the feature's message page before
        // any map.
        val home = MapSteps.startOnCruise("T101")
        MapSteps.tapHomeMap(home)
        val message = MapSteps.open<ItineraryMapMessagePage>()
        assertTrue(AppStart.visibleTexts(message).contains("The ship's route for this cruise is shown once it is under way."))
        MapSteps.click(message, R.id.chk_dont_show)
        // Ticking the box alone stores dont_show on the ItineraryMap feature of T101.
        assertEquals(true, FeatureRepository(message).getFeatureButtonData("ItineraryMap", "T101")!!.dont_show)
        MapSteps.click(message, R.id.btn_continue)
        // Continued from the message, the map shows the itinerary's extent without its ports.
        val quiet = MapSteps.open<BrCruiseMapPage>()
        // The camera's first entry names the last camera move; the itinerary's bounds mean the map
        // framed the whole itinerary.
        AppStart.idleUntil("the itinerary's extent") { MapRenderer.camera?.first() == "newLatLngBoundsWithSize" }
        // Continued from the message, neither markers nor port photos are drawn.
        assertEquals(0, MapRenderer.markers.size + quiet.vgFeaturePhotos!!.childCount)

        // With dont_show stored, the home's button now opens the map directly, with all three
        // ports.
        assertEquals(3, MapSteps.openMap(home).vgFeaturePhotos!!.childCount)
    }

    @Test
    fun anItineraryWithoutPortsSaysTryAgainLater() {
        // Empties the POI list of every trip's map, so T200 has an itinerary without ports.
        standIn.reseed { seed -> seed.getAsJsonArray("Trips").forEach { it.asJsonObject.getAsJsonObject("Map").add("POI", JsonArray()) } }
        MapSteps.tapHomeMap(MapSteps.startOnCruise("T200"))
        MapSteps.open<BrCruiseMapPage>()
        // The alert is shown asynchronously, so the latest dialog is polled until it is showing.
        AppStart.idleUntil("the alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val texts = MapSteps.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(texts.toString(), texts.contains(RuntimeEnvironment.getApplication().getString(R.string.dialog_desc_tryagain_later)))
    }
}
