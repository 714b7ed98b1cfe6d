package com.dalsarel.triptraka

import com.dalsarel.triptraka.AppStart.idleUntil
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.robolectric.Shadows.shadowOf
import backend.BackendServer
import host.MapRenderer
import com.dalsarel.triptraka.activities.BrCruiseMapPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Shared steps of the map tests (itinerary map, daily activities, destination maps). */
object MapSteps {
    /** The stand-in server for one test and the app pointed at it. */
    class StandIn : ExternalResource() {
        lateinit var server: BackendServer

        override fun before() {
            server = BackendServer.start(0)
            System.setProperty("triptraka.baseUrl", server.baseUrl())
            // The broadcast manager is a process-wide singleton: drop receivers of pages earlier tests left open.
            LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        }

        /** Serves the seed as changed by edit instead. */
        fun reseed(edit: (JsonObject) -> Unit) {
            server.stop()
            val json = JsonParser.parseString(BackendServer.defaultSeed().toFile().readText()).asJsonObject
            edit(json)
            server = BackendServer.start(0, File.createTempFile("seed", ".json").apply { writeText(json.toString()) }.toPath())
            System.setProperty("triptraka.baseUrl", server.baseUrl())
        }

        /** Serves T200 as under way today (its seeded dates hold only in December 2026). */
        fun underWay() = reseed { departed(it, 7) }

        override fun after() {
            leaveAll()
            server.stop()
            System.clearProperty("triptraka.baseUrl")
        }
    }

    /** Moves T200's start to some days ago, ending in a week: the server's ship has sailed that far along its route. */
    fun departed(seed: JsonObject, days: Long) {
        val trip = seed.getAsJsonArray("Trips").map { it.asJsonObject }.first { it["Id"].asString == "T200" }
        trip.addProperty("StartDate", "${LocalDate.now().minusDays(days)}T00:00:00")
        trip.addProperty("EndDate", "${LocalDate.now().plusDays(7)}T00:00:00")
    }

    /** Signs up and in (ApiHelper.createAccount, BrApiHelper.login), adds the cruise, makes it active and starts the app. */
    fun startOnCruise(trip: String): BrMainPage {
        val context = RuntimeEnvironment.getApplication()
        BrAccountRepository(context).clearStorage()
        AppStart.createProviders()
        // The guest allowed location earlier, so the home screen asks for nothing.
        shadowOf(context).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        signUpAndIn()
        assertNotNull(runBlocking { BrDataManager().addTrip(trip) })
        Preferences(context).tripActiveId = trip
        return AppStart.launch() as BrMainPage
    }

    /** What ApiHelper.createAccount and BrApiHelper.login leave on the device for Ana's new account. */
    fun signUpAndIn() {
        val context = RuntimeEnvironment.getApplication()
        var done = false
        ApiHelper(context).createAccount("ana@example.org", "secret1", "Ana", "Rivera") { done = true }
        idleUntil("sign-up") { done }
        done = false
        BrApiHelper(context).login("ana@example.org", "secret1") { result ->
            result?.first?.let {
                it.platform = "ct"
                it.isSyncCompleted = true
                Preferences(context).token = it
            }
            done = true
        }
        idleUntil("sign-in") { done }
    }

    /** Taps the home's itinerary map button. */
    fun tapHomeMap(home: BrMainPage) {
        idleUntil("the home's map button") { home.findViewById<View>(R.id.btn_feature_map).isShown }
        click(home, R.id.btn_feature_map)
    }

    /** Home, then the itinerary map from its button, once the map's ports are drawn. */
    fun openMap(home: BrMainPage): BrCruiseMapPage {
        tapHomeMap(home)
        val map = open<BrCruiseMapPage>()
        idleUntil("the map's ports") { map.vgFeaturePhotos!!.childCount > 0 }
        AppStart.idle(500)
        return map
    }

    /** Starts the activity the app asked for next, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent = AppStart.nextStarted(10000)): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().also { opened.add(it) }.get()

    /** The pages a test opened; the user leaves them at its end (a map left resumed keeps its live-update receivers). */
    private val opened = ArrayList<ActivityController<*>>()

    fun leaveAll() {
        opened.reversed().forEach { it.pause() }
        opened.clear()
    }

    /** Taps a port on the map and waits for its sheet. */
    fun tapPort(map: BrCruiseMapPage, name: String) {
        MapRenderer.tapMarker(name)
        idleUntil("$name's sheet") { map.bottomSheet.behaviourState() == BottomSheetBehavior.STATE_HALF_EXPANDED }
        AppStart.idle(300)
    }

    /** The texts of a list's rows, once it shows all its rows. */
    fun rows(page: BrBaseRecyclerActivity): List<String> {
        idleUntil("the rows") { page.recyclerView.childCount > 0 && page.recyclerView.childCount == page.adapter.itemCount }
        return (0 until page.recyclerView.childCount).map { texts(page.recyclerView.getChildAt(it)).joinToString(" ") }
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Hands a finished page's result back to the page that started it for a result. */
    fun returnResult(caller: Activity, request: Intent, callee: Activity) {
        shadowOf(caller).receiveResult(request, shadowOf(callee).resultCode, shadowOf(callee).resultIntent)
        AppStart.idle(300)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        AppStart.idle(300)
    }
}
