/*
 * Exercises the startup message shown on the first screen after launch. It is shown once and then
 * suppressed by its stored displayed count, a message the server names when it holds a sign-in is
 * fetched and shown, and in ForcedUpgradeTest a seeded message logs the user out and leaves the
 * app behind a dialog that cannot be cancelled. The tests wait with idleUntil because each message
 * arrives from background calls after the screen is up.
 */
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

/** The startup message (GET message/startup at launch) on the first screen, with its display rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class StartupMessageTest {
    @get:Rule val standIn = AccountSteps.StandIn()

    @Test
    fun startupMessageShowsOnceOnTheFirstScreenAfterTheStart() {
        AppStart.launch()
        idleUntil("the startup message") { AccountSteps.dialog() is StartupMessageDialog }
        assertEquals(listOf("Welcome aboard", "New this season: daily menus for every restaurant on board.", "Later"),
            AccountSteps.dialogTexts())
        // Dismissing with Later records one display, which is why the stored count reads 1
        // straight after.
        AccountSteps.dialogClick(R.id.btn_later)
        assertNull(AccountSteps.dialog())
        assertEquals(1, BrAccountRepository(AccountSteps.context).getStartupResponse()!!.displayedCount)

        // The next start: shown once already (DisplayCount 1), so not again.
        assertTrue(AccountSteps.relaunch() is BrLoginPage)
        // A fixed 1000 ms idle gives any message time to arrive, since a wait for a dialog that
        // must not appear has no condition to end on.
        AppStart.idle(1000)
        assertNull(AccountSteps.dialog())
    }

    /** An answer held with -40 shows the message it names (GET message/{id}). */
    @Test
    fun aMessageTheServerAnswersWithIsShown() {
        standIn.account("ana@example.org", "secret1")
        standIn.server.holdWithMessage("ana@example.org", "M-MAINTENANCE")
        val login = AppStart.launch()
        idleUntil("the startup message") { AccountSteps.dialog() is StartupMessageDialog }
        // The launch's own startup message is dismissed first, so the held message is the next
        // dialog to appear.
        AccountSteps.dialogClick(R.id.btn_later)

        AccountSteps.signIn(login, "ana@example.org", "secret1")
        idleUntil("the held message") { AccountSteps.dialogTexts().contains("Maintenance") }
        assertTrue(AccountSteps.dialogTexts().contains("Adding bookings is paused for maintenance. Please try again in an hour."))
    }
}

/** Forced upgrade: the startup message with LogOut, DisplayAlways and an UpdateUrl. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ForcedUpgradeTest {
    /**
     * The seed's android startup message is replaced before the app starts, with LogOut and
     * DisplayAlways set and an UpdateUrl for the update button.
     */
    @get:Rule val standIn = AccountSteps.StandIn { seed ->
        seed.getJSONObject("StartupMessages").put("android", JSONObject()
            .put("LogOut", true).put("DisplayAlways", true).put("Title", "Update required")
            .put("Message", "This version is no longer supported.").put("UpdateUrl", "https://store.example/app"))
    }

    @Test
    fun signedInUserIsLoggedOutAndCannotPassTheUpgrade() {
        standIn.signedIn()
        val home = AppStart.launch() as BrMainPage
        idleUntil("the log-out alert") { AccountSteps.dialogTexts().contains("This version is no longer supported.") }
        AccountSteps.dialogClick(R.id.btn_confirm)
        // Logged out where the user is (the alert's logout doesn't close the screen)...
        idleUntil("the log-out") { Preferences(AccountSteps.context).token == null }
        // The logout happens in place: home is still open, not finishing.
        assertFalse(home.isFinishing)

        // ...and from the next start the upgrade bars the way.
        val login = AccountSteps.relaunch() as BrLoginPage
        idleUntil("the upgrade message") { AccountSteps.dialog() is StartupMessageDialog }
        val upgrade = AccountSteps.dialog()!!
        assertEquals(listOf("Update required", "This version is no longer supported.", "Update now"), AccountSteps.dialogTexts())
        // The dialog cannot be cancelled, so back cannot dismiss it.
        assertFalse(Shadows.shadowOf(upgrade).isCancelable)
        AccountSteps.dialogClick(R.id.btn_update)
        val store = AccountSteps.nextStarted(login)!!
        assertEquals(Intent.ACTION_VIEW to "https://store.example/app", store.action to store.dataString)
        // The dialog is still showing after the store opens, so returning to the app leaves the
        // user at the same barrier.
        assertTrue(upgrade.isShowing)
    }
}
