/*
 * Follows one notification from the home screen's bell through acknowledgement and archiving,
 * using LaunchSteps with a server started before and stopped after each test. rows flattens the
 * inbox list into comparable values, so one list check covers both order and section headers.
 * After acknowledging, the test reads the stored notification and the app-wide count. After
 * archiving, it checks that the main tab reloads without that notification and that the archived
 * tab holds it.
 */
package com.dalsarel.triptraka

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.NotificationPage
import com.dalsarel.triptraka.activities.NotificationViewPage
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.widgets.BrCheckbox
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notifications inbox (from the home's bell) and a notification's detail. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = LaunchSteps

    @Before fun up() = app.startServer()
    @After fun down() = app.stopServer()

    /**
     * NotificationItem entries become their message; any other entry, such as the "Important" and
     * "Information" headers in the expected lists, is kept as it is.
     */
    private fun rows(inbox: NotificationPage) = inbox.arrayList.map { (it as? NotificationItem)?.message ?: it }

    /** The list row (the recycler's child) that shows this text. */
    private fun row(screen: View, text: String): View {
        var view: View = app.viewWithText(screen, text)!!
        // Climbs from the matched text view until its parent is the RecyclerView, so the returned
        // view is the whole clickable row; the text must sit inside a recycler row.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun guestAcknowledgesAnImportantNotificationThenArchivesIt() {
        app.signIn()
        val home = app.launch() as BrMainPage
        app.click(home, R.id.btn_main_notification)
        val inbox = app.next<NotificationPage>()
        val passport = "Passport check: names must match your booking."
        // The active health-questionnaire feature comes first, then the server's list under its headers.
        assertEquals(listOf("Please answer the health questionnaire before boarding.", "Important", passport,
            "Information", "Please complete your pre-cruise questionnaire.", "Welcome to your travel journal."), rows(inbox))

        app.click(row(inbox.window.decorView, passport))
        val detail = app.next<NotificationViewPage>()
        val understood = detail.findViewById<BrCheckbox>(R.id.chk_understand)
        app.click(understood)
        assertTrue(understood.isChecked)
        assertFalse(understood.isEnabled)
        // Reads the repository directly: N2 must be viewed and acknowledged locally but not yet
        // synced.
        val stored = AccountRepository(app.context).getNotifications().first { it.id == "N2" }
        assertTrue(stored.viewed!! && stored.acknowledge!! && !stored.isSynced)
        assertEquals(2, MainApplication.getInstance()!!.notificationCount)

        detail.onBackPressed()
        app.returnTo(inbox)
        app.click(inbox, R.id.btn_archive)
        assertEquals(listOf("ARCHIVE NOTIFICATIONS", "Read messages will be archived.", "Cancel", "OK"), app.alert())
        app.confirmAlert()
        // After archiving, the passport notification and its "Important" header are gone, while
        // the questionnaire entry and the "Information" section stay.
        app.waitFor("reload") { rows(inbox) == listOf("Please answer the health questionnaire before boarding.",
            "Information", "Please complete your pre-cruise questionnaire.", "Welcome to your travel journal.") }
        inbox.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        app.waitFor("archived tab") { rows(inbox).size == 2 }
        val archived = inbox.arrayList[1] as NotificationItem
        // The archived entry keeps the viewed and acknowledge values it had when archived.
        assertEquals(listOf("N2", true, true), listOf(archived.id, archived.viewed, archived.acknowledge))
    }
}
