package com.dalsarel.triptraka

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import java.io.File
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.helpers.BrDBHelper
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.services.PushService
import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the account tests (start, sign-in, account set-up). */
object AccountSteps {
    val context get() = RuntimeEnvironment.getApplication()

    /**
     * The stand-in server for one test (its operator data changed by [operator], if given), the app
     * pointed at it, and a device as freshly installed.
     */
    class StandIn(private val operator: ((JSONObject) -> Unit)? = null) : ExternalResource() {
        lateinit var server: BackendServer

        override fun before() {
            server = if (operator == null) BackendServer.start(0) else {
                val seed = JSONObject(BackendServer.defaultSeed().toFile().readText()).also(operator)
                BackendServer.start(0, File.createTempFile("seed", ".json").apply { writeText(seed.toString()) }.toPath())
            }
            System.setProperty("triptraka.baseUrl", server.baseUrl())
            // The app keeps its database helper in a static field, which outlives a test's app with
            // that test's data (e.g. the startup message's display count): a fresh install has none.
            BrDBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            BrAccountRepository(context).clearStorage()
            AppStart.createProviders()
            // Firebase hands the app its messaging token at first start (it can't reach Google here).
            Robolectric.setupService(PushService::class.java).onNewToken("fcm-device-1")
        }

        override fun after() {
            server.stop()
            System.clearProperty("triptraka.baseUrl")
        }

        /** An account made earlier (on another phone), with the given cruises registered; returns its token. */
        fun account(email: String, password: String, vararg trips: String): JSONObject {
            val token = JSONObject(call("Account/Register", null, "Username" to email, "Password" to password,
                "FirstName" to "Ana", "LastName" to "Rivera"))
            trips.forEach { call("trip/$it/register", token.getString("Token")) }
            return token
        }

        /** What a finished sign-in leaves on the device: the account's token, synced, and its cruise [trip] active. */
        fun signedIn(trip: String = "T200"): TokenLogin {
            val token = Gson().fromJson(account("ana@example.org", "secret1", trip).toString(), TokenLogin::class.java)
            token.platform = "ct"
            token.isSyncCompleted = true
            Preferences(context).token = token
            TripRepository(context).store(Gson().fromJson(
                """{"Id":"$trip","Name":"Winter Fjords","StartDate":"2026-12-10T00:00:00","EndDate":"2026-12-24T00:00:00"}""", Trip::class.java))
            Preferences(context).tripActiveId = trip
            Preferences(context).accountCreatedIndex = AccountCreatedPage.STEP.DONE.ordinal
            return token
        }

        /** The account's status as the server holds it (GET Account/Status). */
        fun status(token: String) = JSONObject(call("Account/Status", token, get = true))

        fun call(path: String, token: String?, vararg form: Pair<String, String>, get: Boolean = false): String {
            val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
            val request = Request.Builder().url(server.baseUrl() + "v1/" + path).apply { if (!get) post(body) }
            token?.let { request.header("Authorization", "bearer $it") }
            OkHttpClient().newCall(request.build()).execute().use { return it.body!!.string() }
        }
    }

    /** The next app screen asked for (system prompts and the SDK's login screen are passed over). */
    fun nextScreen(): Intent {
        while (true) AppStart.nextStarted(30000).takeIf { it.component?.className?.startsWith("com.dalsarel.triptraka.") == true }?.let { return it }
    }

    /** Starts the activity the app asked for next, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent = nextScreen()): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    fun click(activity: Activity, id: Int, millis: Long = 300) {
        activity.findViewById<View>(id).performClick()
        AppStart.idle(millis)
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts the latest open dialog shows. */
    fun dialogTexts(): List<String> = dialog()?.let { texts(it.window!!.decorView) }.orEmpty()

    fun dialogClick(id: Int) {
        dialog()!!.findViewById<View>(id).performClick()
        AppStart.idle(300)
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Sign-in form: the first tap on Log In reveals it, the second signs in. */
    fun signIn(login: Activity, email: String, password: String) {
        click(login, R.id.btn_login)
        type(login, R.id.et_email, email)
        type(login, R.id.et_password, password)
        click(login, R.id.btn_login)
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The app started again from its launcher (what earlier screens asked for is passed over). */
    fun relaunch(): Activity {
        while (shadowOf(context).nextStartedActivity != null) continue
        return AppStart.launch()
    }
}
