package com.dalsarel.triptraka

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in server for one test and a signed-in guest (Ana Rivera, booking B1001, guest G1) whose
 * active cruise is the Danube trip T100, as sign-in and adding the booking leave the device; then
 * the app from its launcher, which routes to the home screen. The operator's edit of the seed comes first.
 */
class SignedInCruise(private val operator: (com.google.gson.JsonObject) -> Unit = {}) : ExternalResource() {
    val context: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: BackendServer
    lateinit var home: BrMainPage

    override fun before() {
        server = BackendServer.start(0)
        server.editSeed(operator)
        System.setProperty("triptraka.baseUrl", server.baseUrl())
        BrAccountRepository(context).clearStorage()
        // FileProvider caches its roots per authority in a static map, but each test has a new files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        AppStart.createProviders()
        // The guest allowed location earlier, so the home screen asks for nothing.
        shadowOf(context).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        SettingsSteps.await<Any?> { ApiHelper(context).createAccount("ana@example.org", "secret1", "Ana", "Rivera") { r -> it(r) } }
        val token = SettingsSteps.await<Pair<TokenLogin, ErrorResponse>?> { ApiHelper(context).login("ana@example.org", "secret1") { r -> it(r) } }!!.first
        token.platform = "ct"
        token.isSyncCompleted = true
        Preferences(context).token = token
        blocking { BrApiHelper(context).registerBooking("B1001", "Rivera", "G1") }
        assertNotNull(blocking { BrDataManager().addTrip("T100") })
        Preferences(context).tripActiveId = "T100"
        home = AppStart.launch() as BrMainPage
    }

    override fun after() {
        server.stop()
        System.clearProperty("triptraka.baseUrl")
    }

    /** Opens a page from the home screen (BrNavHelper.gotoActivity), as the system starts it. */
    fun <T : Activity> open(page: Class<T>): T {
        home.brNavHelper.gotoActivity(page)
        return started(page)
    }

    /** Taps the home's feature button once the trip's features have shown it; the page it starts. */
    fun <T : Activity> feature(button: Int, page: Class<T>): T {
        val view = home.findViewById<View>(button)
        InfoSteps.waitUntil("the feature button") { view.isShown }
        view.performClick()
        return started(page)
    }

    fun <T : Activity> started(page: Class<T>): T {
        val intent = AppStart.nextStarted(20000)
        assertEquals(page.name, intent.component!!.className)
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    fun <T> blocking(call: suspend () -> T): T = runBlocking { withTimeout(20_000) { call() } }

}

/** Shared steps of the documents, offers, dining and information pages' tests. */
object InfoSteps {
    /** Runs the main looper until the condition holds (background work posts back to it). */
    fun waitUntil(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Lays the list out (as a frame would) and taps the row's view, as the user does. */
    fun RecyclerView.tapRow(position: Int, viewId: Int? = R.id.layout_main) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (viewId == null) row else row.findViewById<View>(viewId)).performClick()
    }

    /** The text of the dialog the app shows last (CustomDialog: title and description). */
    fun latestDialogText(): String {
        val dialog = ShadowDialog.getLatestDialog() ?: return ""
        return listOf(R.id.txt_title, R.id.txt_description).mapNotNull { dialog.findViewById<TextView>(it)?.text?.toString() }.joinToString(" | ")
    }

    /** The trip T100 in the stand-in server's seed. */
    fun trip(seed: com.google.gson.JsonObject) =
        seed.getAsJsonArray("Trips").map { it.asJsonObject }.first { it["Id"].asString == "T100" }

    /** The next activity the app started, or null. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
