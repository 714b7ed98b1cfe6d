package com.dalsarel.triptraka

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.services.PushService
import com.dalsarel.triptraka.widgets.CustomDialog
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.coroutines.resume

/** Setup of the launch, notification and survey tests: the stand-in server, a guest of trip T100 signed in on the device, the app from SplashPage. */
object LaunchSteps {
    val context: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: BackendServer

    fun startServer() {
        server = BackendServer.start(0)
        System.setProperty("triptraka.baseUrl", server.baseUrl())
        BrAccountRepository(context).clearStorage()
        AppStart.createProviders()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun stopServer() {
        server.stop()
        System.clearProperty("triptraka.baseUrl")
    }

    /**
     * A guest of booking B1001 (trip T100) signs in: what Firebase (PushService.onNewToken), BrLoginPage.loginSuccess
     * and LoginPage.loadData leave on the device.
     */
    fun signIn(email: String = "ana@example.org", previewer: Boolean = false) = runBlocking {
        withTimeout(60_000) {
            val token = suspendCancellableCoroutine { c -> ApiHelper(context).createAccount(email, "secret1", "Ana", "Rivera") { c.resume(it!!.first!!) } }
            // A new account is an ordinary guest; the operator makes a previewer.
            if (previewer) server.setAccountFlag(email, "CanPreview", true)
            token.platform = "ct"
            val preferences = Preferences(context)
            preferences.token = token
            BrApiHelper(context).registerBooking("B1001", "Rivera", "G1")
            Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-$email")
            val registration = suspendCancellableCoroutine { c -> BrApiHelper(context).notificationRegister { c.resume(it) } }
            preferences.registrationId = registration!!.registrationId
            BrDataManager().loadAllUserData()
            val trips = BrDataManager().trips()
            preferences.token = preferences.token!!.apply { isSyncCompleted = true }
            preferences.accountCreatedIndex = AccountCreatedPage.STEP.DONE.ordinal
            preferences.tripActiveId = trips!![0].id
        }
    }

    /** SplashPage started with the intent (the launcher's by default), and the screen it routes to. */
    fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!): Activity {
        start<Activity>(intent)
        return next()
    }

    /** The next screen the app starts, created and resumed, once its background loading is done. */
    fun <T : Activity> next(): T = start<T>(AppStart.nextStarted(30_000)).also { AppStart.idle(1500) }

    private val screens = HashMap<Activity, ActivityController<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        screens[controller.get()] = controller
        return controller.get()
    }

    /** Back on this screen after the one it opened has closed. */
    fun returnTo(activity: Activity) {
        screens.getValue(activity).pause().resume()
        AppStart.idle(1500)
    }

    /** Taps the view once it is shown (screens fill in from background loads). */
    fun click(activity: Activity, id: Int) = click(activity.findViewById(id))

    fun click(view: View) {
        waitFor("${view.javaClass.simpleName} shown") { view.isShown && view.isEnabled }
        view.performClick()
        AppStart.idle(1500)
    }

    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            AppStart.idle(50)
        }
    }

    /** The views of this type under root, in layout order. */
    inline fun <reified T : View> views(root: View): List<T> = all(root).filterIsInstance<T>()

    fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    /** The shown texts under root, in layout order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOfNotNull(root.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first shown view with this text under root. */
    fun viewWithText(root: View, text: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    /** The texts of the alert on screen (CustomDialog). */
    fun alert(): List<String> {
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        assertTrue("no alert shown", dialog.isShowing)
        return texts(dialog.window!!.decorView)
    }

    /** Taps the alert's OK button. */
    fun confirmAlert() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        AppStart.idle(1500)
    }
}
