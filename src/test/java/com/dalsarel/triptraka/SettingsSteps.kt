package com.dalsarel.triptraka

import com.dalsarel.triptraka.AppStart.idleUntil
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import backend.BackendServer
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.services.PushService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the settings tests (connections, profile, account deletion, feedback, support, console). */
object SettingsSteps {
    val context: Context get() = RuntimeEnvironment.getApplication()
    lateinit var server: BackendServer

    /** The stand-in server on a loopback port with the app pointed at it, on a device as logout leaves it. */
    class Server : ExternalResource() {
        override fun before() {
            server = BackendServer.start(0)
            System.setProperty("triptraka.baseUrl", server.baseUrl())
            BrAccountRepository(context).clearStorage()
            // FileProvider keeps its paths per process; each test has its own data directory.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            AppStart.createProviders()
            // Firebase hands the app its messaging token at first start.
            Robolectric.setupService(PushService::class.java).onNewToken("fcm-device-12")
        }

        override fun after() {
            server.stop()
            System.clearProperty("triptraka.baseUrl")
        }
    }

    /** An account made earlier (on another phone) with the booking B1001 (cruise T100, guest G1) added to it. */
    fun account(email: String = "ana@example.org", password: String = "secret1") {
        val token = await<Pair<TokenLogin?, ErrorResponse>?> { ApiHelper(context).createAccount(email, password, "Ana", "Rivera", it) }!!.first!!
        Preferences(context).token = token
        assertNotNull(runBlocking { BrApiHelper(context).registerBooking("B1001", "Rivera", "G1") })
        Preferences(context).token = null
    }

    /** What signing in leaves on the device: BrApiHelper.login, then LoginPage.loadData's account sync and trips. */
    fun signIn(email: String = "ana@example.org", password: String = "secret1") {
        Preferences(context).token = await<Pair<TokenLogin, ErrorResponse>?> { BrApiHelper(context).login(email, password, callback = it) }!!
            .first.apply { platform = "ct" }
        assertNull(runBlocking { BrDataManager().loadAllUserData() })
        val preferences = Preferences(context)
        preferences.token = preferences.token!!.apply { isSyncCompleted = true }
        preferences.accountCreatedIndex = AccountCreatedPage.STEP.DONE.ordinal
        preferences.tripActiveId = runBlocking { BrDataManager().trips() }!![0].id
    }

    /** Starts the app from its launcher and signs in on its sign-in screen, which leads to the home screen. */
    fun home(email: String = "ana@example.org", password: String = "secret1", create: Boolean = true): BrMainPage {
        if (create) account(email, password)
        val login = AppStart.launch()
        click(login, R.id.btn_login)
        login.findViewById<EditText>(R.id.et_email).setText(email)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        click(login, R.id.btn_login)
        while (true) AppStart.nextStarted(30000).takeIf { it.component?.className == BrMainPage::class.java.name }?.let { return open(it) }
    }

    /** Opens the home menu, taps one of its items and starts the screen it asks for. */
    fun <T : Activity> fromMenu(home: BrMainPage, item: Int): T {
        click(home, R.id.btn_menu)
        menuItem(home, item).performClick()
        return open()
    }

    fun menuItem(home: BrMainPage, item: Int): View = home.menuSheetFragment!!.requireView().findViewById(item)

    /** Starts the activity the app asked for last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent = AppStart.nextStarted(20000)): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        AppStart.idle(200)
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Waits until a dialog of the app shows and returns its title and message. */
    fun dialog(): Pair<String, String> {
        idleUntil("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog()
        return d.findViewById<TextView>(R.id.txt_title).text.toString() to d.findViewById<TextView>(R.id.txt_description).text.toString()
    }

    /** Taps a button of the dialog on top. */
    fun tap(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        AppStart.idle(200)
    }

    /** Runs one of the app's callback calls and waits for its answer. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var done = false
        var result: T? = null
        call { result = it; done = true }
        idleUntil("the server's answer") { done }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun assertDialog(title: String, message: String) = assertEquals(title to message, dialog())
}
