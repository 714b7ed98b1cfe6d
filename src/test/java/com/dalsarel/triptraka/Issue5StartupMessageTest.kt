package com.dalsarel.triptraka

import android.content.Intent
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.widgets.StartupMessageDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows

/** J40: the startup message (GET message/startup at launch) on the first screen, with its display rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue5StartupMessageTest {
    @get:Rule val standIn = Issue5.StandIn()

    @Test
    fun startupMessageShowsOnceOnTheFirstScreenAfterTheStart() {
        AppStart.launch()
        idleUntil("the startup message") { Issue5.dialog() is StartupMessageDialog }
        assertEquals(listOf("Welcome aboard", "New this season: daily menus for every restaurant on board.", "Later"),
            Issue5.dialogTexts())
        Issue5.dialogClick(R.id.btn_later)
        assertNull(Issue5.dialog())
        assertEquals(1, BrAccountRepository(Issue5.context).getStartupResponse()!!.displayedCount)

        // The next start: shown once already (DisplayCount 1), so not again.
        assertTrue(Issue5.relaunch() is BrLoginPage)
        AppStart.idle(1000)
        assertNull(Issue5.dialog())
    }

    /** J40: an answer held with -40 shows the message it names (GET message/{id}). */
    @Test
    fun aMessageTheServerAnswersWithIsShown() {
        standIn.account("ana@example.org", "secret1")
        standIn.server.holdWithMessage("ana@example.org", "M-MAINTENANCE")
        val login = AppStart.launch()
        idleUntil("the startup message") { Issue5.dialog() is StartupMessageDialog }
        Issue5.dialogClick(R.id.btn_later)

        Issue5.signIn(login, "ana@example.org", "secret1")
        idleUntil("the held message") { Issue5.dialogTexts().contains("Maintenance") }
        assertTrue(Issue5.dialogTexts().contains("Adding bookings is paused for maintenance. Please try again in an hour."))
    }
}

/** J40 forced upgrade: the startup message with LogOut, DisplayAlways and an UpdateUrl. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue5ForcedUpgradeTest {
    @get:Rule val standIn = Issue5.StandIn { seed ->
        seed.getJSONObject("StartupMessages").put("android", JSONObject()
            .put("LogOut", true).put("DisplayAlways", true).put("Title", "Update required")
            .put("Message", "This version is no longer supported.").put("UpdateUrl", "https://store.example/app"))
    }

    @Test
    fun signedInUserIsLoggedOutAndCannotPassTheUpgrade() {
        standIn.signedIn()
        val home = AppStart.launch() as BrMainPage
        idleUntil("the log-out alert") { Issue5.dialogTexts().contains("This version is no longer supported.") }
        Issue5.dialogClick(R.id.btn_confirm)
        // Logged out where the user is (the alert's logout doesn't close the screen)...
        idleUntil("the log-out") { Preferences(Issue5.context).token == null }
        assertFalse(home.isFinishing)

        // ...and from the next start the upgrade bars the way.
        val login = Issue5.relaunch() as BrLoginPage
        idleUntil("the upgrade message") { Issue5.dialog() is StartupMessageDialog }
        val upgrade = Issue5.dialog()!!
        assertEquals(listOf("Update required", "This version is no longer supported.", "Update now"), Issue5.dialogTexts())
        assertFalse(Shadows.shadowOf(upgrade).isCancelable)
        Issue5.dialogClick(R.id.btn_update)
        val store = Issue5.nextStarted(login)!!
        assertEquals(Intent.ACTION_VIEW to "https://store.example/app", store.action to store.dataString)
        assertTrue(upgrade.isShowing)
    }
}
