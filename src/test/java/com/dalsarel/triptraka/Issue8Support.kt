package com.dalsarel.triptraka

import com.dalsarel.triptraka.AppStart.idleUntil
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.robolectric.Shadows.shadowOf
import backend.BackendServer
import com.dalsarel.triptraka.activities.BrCruiseMapPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzar
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.Proxy
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Shared steps of the Issue8 tests (itinerary map, daily activities, destination maps). */
object Issue8 {
    /** The stand-in server for one test, the app pointed at it, and the map renderer stand-in. */
    class StandIn : ExternalResource() {
        lateinit var server: BackendServer

        override fun before() {
            server = BackendServer.start(0)
            System.setProperty("triptraka.baseUrl", server.baseUrl())
            MapRenderer.install()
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

/**
 * Stand-in for the map renderer that Play services hands the served maps classes at run time (the
 * creator `zzca` loads from the Play services package, which Robolectric lacks). It draws nothing
 * and keeps what the served classes give each map: markers, polylines, the camera and the
 * listeners. [install] puts it where `zzca` caches the loaded creator; the members below read the
 * latest map.
 */
object MapRenderer {
    class Shape(val options: Any) {
        var removed = false
        var tag: Any? = null // the wrapped tag, as given
        var icon: Any? = null
        lateinit var remote: Any
    }

    class Drawn {
        val shapes = ArrayList<Shape>()
        val listeners = HashMap<String, Any>()
        var camera: List<Any?>? = null
    }

    private var latest = Drawn()
    val shapes get() = latest.shapes
    val listeners get() = latest.listeners
    val camera get() = latest.camera
    val markers get() = shapes.filter { !it.removed && it.options is MarkerOptions }.map { it.options as MarkerOptions }
    val polylines get() = shapes.filter { !it.removed && it.options is PolylineOptions }.map { it.options as PolylineOptions }

    fun install() {
        latest = Drawn()
        val field = Class.forName("com.google.android.gms.maps.internal.zzca").getDeclaredField("zzc")
        field.isAccessible = true
        field.set(null, remote(Class.forName("com.google.android.gms.maps.internal.zzf")) { name, args ->
            when (name) {
                "zze" -> remote(Class.forName("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate")) { n, a -> ObjectWrapper.wrap(listOf(n, *a)) }
                "zzj" -> remote(Class.forName("com.google.android.gms.internal.maps.zzi")) { _, a -> ObjectWrapper.wrap(a[0]!!) }
                "zzf" -> fragment(Drawn().also { latest = it })
                else -> null
            }
        })
    }

    /** Taps the marker the app added with this title, as the renderer reports a tap. */
    fun tapMarker(title: String?) {
        val shape = shapes.last { !it.removed && (it.options as? MarkerOptions)?.title == title }
        (listeners.getValue("setOnMarkerClickListener") as zzat).zzb(shape.remote as zzx)
    }

    private fun fragment(drawn: Drawn): Any {
        val map = remote(IGoogleMapDelegate::class.java) { name, args ->
            when {
                name == "addMarker" || name == "addPolyline" -> shape(drawn, args[0]!!)
                name == "clear" -> drawn.shapes.forEach { it.removed = true }
                name == "moveCamera" || name == "animateCamera" -> { drawn.camera = ObjectWrapper.unwrap(args[0] as IObjectWrapper) as List<Any?> }
                name == "setMapStyle" -> true
                name == "getUiSettings" -> remote(Class.forName("com.google.android.gms.maps.internal.IUiSettingsDelegate")) { _, _ -> null }
                name.startsWith("setOn") -> { drawn.listeners[name] = args[0]!! }
                else -> null
            }
        }
        return remote(Class.forName("com.google.android.gms.maps.internal.IMapFragmentDelegate")) { name, args ->
            when (name) {
                "onCreateView" -> ObjectWrapper.wrap(FrameLayout((ObjectWrapper.unwrap(args[0] as IObjectWrapper) as LayoutInflater).context))
                "getMapAsync" -> (args[0] as zzar).zzb(map as IGoogleMapDelegate)
                "getMap" -> map
                "isReady" -> true
                else -> null
            }
        }
    }

    /** A marker (zzx) or polyline (zzad) delegate; both keep their tag, icon and removal. */
    private fun shape(drawn: Drawn, options: Any): Any {
        val shape = Shape(options)
        drawn.shapes.add(shape)
        val marker = options is MarkerOptions
        shape.remote = remote(Class.forName(if (marker) "com.google.android.gms.internal.maps.zzx" else "com.google.android.gms.internal.maps.zzad")) { name, args ->
            when (name) {
                "zzx" -> { shape.tag = args[0] }
                "zzh" -> if (marker) shape.tag else shape.hashCode()
                "zzg" -> if (marker) shape.hashCode() else 0
                "zzs" -> { if (marker) shape.icon = ObjectWrapper.unwrap(args[0] as IObjectWrapper) }
                "zzn" -> if (marker) { shape.removed = true } else (options as PolylineOptions).points
                "zzo" -> { if (!marker) shape.removed = true }
                "zzC", "zzB" -> args[0] === shape.remote
                "zzi" -> if (marker) (options as MarkerOptions).position else shape.tag
                "zzl" -> if (marker) (options as MarkerOptions).title else null
                else -> null
            }
        }
        return shape.remote
    }

    /** A proxy of a renderer interface: handle(name, args) answers; Unit and null give the type's default. */
    private fun remote(type: Class<*>, handle: (String, Array<Any?>) -> Any?): Any {
        lateinit var self: Any
        self = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, a ->
            val args = a ?: emptyArray()
            when (method.name) {
                "equals" -> args[0] === self
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "StandIn(${type.simpleName})"
                "asBinder" -> null
                else -> handle(method.name, args).takeUnless { it == Unit }
                    ?: when (method.returnType) {
                        java.lang.Boolean.TYPE -> false
                        Integer.TYPE -> 0
                        java.lang.Float.TYPE -> 0f
                        else -> null
                    }
            }
        }
        return self
    }
}
