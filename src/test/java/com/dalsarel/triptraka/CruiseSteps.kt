package com.dalsarel.triptraka

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Shared steps of the cruise tests (home, adding, switching and removing cruises); the server and sign-in are SettingsSteps'. */
object CruiseSteps {
    val preferences get() = Preferences(SettingsSteps.context)

    /**
     * An account with the booking B1001 (T100) and then the given cruises, signed in on the app's
     * sign-in screen: the home (its controller, to leave and come back to it).
     */
    fun home(vararg cruises: String, earlier: (token: String) -> Unit = {}): ActivityController<BrMainPage> {
        SettingsSteps.account()
        preferences.token = SettingsSteps.await<Pair<TokenLogin, ErrorResponse>?> { BrApiHelper(SettingsSteps.context).login("ana@example.org", "secret1", callback = it) }!!.first
        cruises.forEach { id -> SettingsSteps.await<Any?> { ApiHelper(SettingsSteps.context).addCruise(id, it) } }
        earlier(preferences.token!!.value!!)
        preferences.token = null
        val login = AppStart.launch()
        AccountSteps.signIn(login, "ana@example.org", "secret1")
        while (true) AppStart.nextStarted(30000).takeIf { it.component?.className == BrMainPage::class.java.name }
            ?.let { return Robolectric.buildActivity(BrMainPage::class.java, it).setup() }
    }

    /** The user leaves home for another screen and comes back. */
    fun backHome(home: ActivityController<BrMainPage>): BrMainPage = home.pause().resume().get().also { AppStart.idle(500) }

    /** The next screen of the app that is asked for, started as the system would. */
    inline fun <reified T : Activity> next(): T = Robolectric.buildActivity(T::class.java, AccountSteps.nextScreen()).setup().get()

    /** Taps row [index] of a list page once its rows are shown. */
    fun tapRow(page: Activity, index: Int, child: Int? = null) {
        val rows = page.findViewById<RecyclerView>(R.id.recycler_view)
        AppStart.idleUntil("row $index") { rows.childCount > index }
        rows.getChildAt(index).let { if (child == null) it else it.findViewById<View>(child) }.performClick()
        AppStart.idle(300)
    }

    /** Home's menu item [item] tapped. */
    fun menu(home: BrMainPage, item: Int) {
        SettingsSteps.click(home, R.id.btn_menu)
        SettingsSteps.menuItem(home, item).performClick()
        AppStart.idle(300)
    }

    fun started(intent: Intent) = intent.component!!.className

    /** A request to the stand-in as the account's other phone makes it. */
    fun post(token: String, path: String, json: String) = OkHttpClient().newCall(Request.Builder().url(SettingsSteps.server.baseUrl() + "v1/" + path)
        .header("Authorization", "bearer $token").post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
}
