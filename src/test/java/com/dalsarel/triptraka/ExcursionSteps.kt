package com.dalsarel.triptraka

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.activities.SelectActivityPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.models.ActivityRegistrationsResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the excursion tests (shore excursions and waivers on the seeded cruise T100). */
object ExcursionSteps {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Signs up and in, adds the booking (or, without one, just the cruise) as BookingCodePage /
     * DataManager.addTrip do, syncs the trips as LoginPage does, then the app from its launcher (home).
     */
    fun start(booking: String? = "B1001", lastName: String = "Rivera", guestId: String = "G1"): Activity {
        BrAccountRepository(context).clearStorage()
        AppStart.createProviders()
        var done = false
        ApiHelper(context).createAccount("ana@example.org", "secret1", "Ana", lastName) { done = true }
        waitFor("sign-up") { done }
        done = false
        BrApiHelper(context).login("ana@example.org", "secret1") { result ->
            result?.first?.let { it.platform = "ct"; Preferences(context).token = it }
            done = true
        }
        waitFor("sign-in") { done }
        runBlocking { if (booking != null) BrApiHelper(context).registerBooking(booking, lastName, guestId) else BrDataManager().addTrip("T100") }
        val preferences = Preferences(context)
        preferences.tripActiveId = runBlocking { BrDataManager().trips(null) }!!.single().id
        preferences.token = preferences.token!!.also { it.isSyncCompleted = true }
        preferences.accountCreatedIndex = AccountCreatedPage.STEP.DONE.ordinal
        return AppStart.launch()
    }

    /** The home's excursion feature, then the page it opens once loaded. */
    fun openExcursions(home: Activity): SelectActivityPage {
        home.findViewById<View>(R.id.btn_feature_activity_select).performClick()
        val page = next<SelectActivityPage>()
        waitFor("the excursions") { page.findViewById<View>(R.id.btn_save).isShown }
        return page
    }

    /** The next started screen of that type (other intents, e.g. permission requests, are passed over). */
    inline fun <reified T : Activity> next(): T = started<T>().get()

    inline fun <reified T : Activity> started(): ActivityController<T> {
        var intent = AppStart.nextStarted(20000)
        while (intent.component?.className != T::class.java.name) intent = AppStart.nextStarted(20000)
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    fun waitFor(what: String, timeoutMillis: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("waited in vain for $what")
            AppStart.idle(20)
        }
    }

    private var network: android.net.NetworkInfo? = null

    /** Switches the device's network off, or back on. */
    fun network(on: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        if (!on) network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(if (on) network else null)
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the dialogs on screen, the latest first. */
    fun dialogTexts(): List<String> = showing().flatMap { texts(it.window!!.decorView) }

    private fun showing(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

    fun waitForDialog(text: String): Dialog {
        waitFor("a dialog with \"$text\"") { dialogTexts().any { it.contains(text) } }
        return showing().first { dialog -> texts(dialog.window!!.decorView).any { it.contains(text) } }
    }

    /** Taps what shows the label (or the view around it that takes the tap). */
    fun click(dialog: Dialog, label: String) {
        var view = find(dialog.window!!.decorView) { it is TextView && it.isShown && it.text.toString().equals(label, true) }
            ?: throw AssertionError("no \"$label\" in ${texts(dialog.window!!.decorView)}")
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
        AppStart.idle(100)
    }

    fun find(view: View, pred: (View) -> Boolean): View? {
        if (pred(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), pred)?.let { return it }
        return null
    }

    /** The line of the named excursion on the page (its name, then one check box per guest or the guests icon). */
    fun excursion(page: SelectActivityPage, row: Int, name: String): ViewGroup {
        page.recyclerView.scrollToPosition(row)
        AppStart.idle(200)
        return find(page.window.decorView) { v -> v is LinearLayout && (0 until v.childCount).any { v.getChildAt(it) !is CheckBox && (v.getChildAt(it) as? TextView)?.text == name } } as ViewGroup
    }

    fun boxes(page: SelectActivityPage, row: Int, name: String): List<CheckBox> =
        excursion(page, row, name).let { line -> (0 until line.childCount).map { line.getChildAt(it) }.filterIsInstance<CheckBox>() }

    fun tick(page: SelectActivityPage, row: Int, name: String, guest: Int) = boxes(page, row, name)[guest].performClick()

    /** The page's selections per port and day, as "excursion [guests]". */
    fun selections(page: SelectActivityPage) = page.arrayList.map { row -> (row as com.dalsarel.triptraka.models.ActivityData).selectedActivities.map { "${it.id} ${it.guestIds}" } }

    /** What the server holds for the account's cruise (activity/registrations). */
    fun registrations(): List<ActivityRegistrationsResponse> {
        var result: List<ActivityRegistrationsResponse>? = null
        BrApiHelper(context).getTripActivityRegistrations("T100") { result = it }
        waitFor("the registrations") { result != null }
        return result!!
    }
}
