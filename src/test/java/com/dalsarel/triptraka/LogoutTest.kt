package com.dalsarel.triptraka

import android.app.Activity
import androidx.work.WorkManager
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.activities.AccountCreatedPage.STEP
import com.dalsarel.triptraka.activities.AddEmailRecipientPage
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.TripRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Logout from the home menu, and the forced logouts of a session the server no longer accepts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class LogoutTest {
    // No startup message, so that no dialog of its own stacks on the ones looked at here.
    @get:Rule val standIn = AccountSteps.StandIn { it.getJSONObject("StartupMessages").remove("android") }
    private val preferences get() = Preferences(AccountSteps.context)

    private fun assertBackOnSignIn(home: Activity) {
        assertEquals(BrLoginPage::class.java.name, AccountSteps.nextScreen().component!!.className)
        // The wizard's step is reset near the end of the log-out, after the token, data and active trip.
        idleUntil("the log-out") { preferences.accountCreatedIndex == STEP.STEP1.ordinal }
        assertTrue(home.isFinishing)
        assertNull(preferences.token)
        assertEquals("", preferences.tripActiveId)
        assertEquals(emptyList<Any>(), TripRepository(AccountSteps.context).findAll())
    }

    @Test
    fun logoutFromTheMenuClearsTheAccountAndOpensSignIn() {
        standIn.signedIn()
        val home = AppStart.launch() as BrMainPage
        AccountSteps.click(home, R.id.btn_menu)
        SettingsSteps.menuItem(home, R.id.btn_logout).performClick()
        assertBackOnSignIn(home)
    }

    /** A revoked session's -92, the refresh refused, told and sent as feedback, then logged out. */
    @Test
    fun revokedSessionIsToldAndEndsOnSignIn() {
        standIn.server.setTokenLifetimeSeconds(3)
        standIn.signedIn()
        Thread.sleep(2000) // its refresh falls due
        standIn.server.revokeTokens("ana@example.org")

        val home = AppStart.launch() as BrMainPage
        idleUntil("the session alert") { AccountSteps.dialogTexts().contains("Authorization has been denied for this request.") }
        // The user reads the alert while the home's other calls finish their refused refreshes.
        var failures = -1
        var since = 0L
        idleUntil("the refreshes to end") {
            val now = preferences.token?.tokenFailures ?: -1
            if (now != failures) { failures = now; since = System.currentTimeMillis() }
            System.currentTimeMillis() - since > 1500
        }
        AccountSteps.dialogClick(R.id.btn_confirm)
        assertBackOnSignIn(home)
        assertEquals(1, WorkManager.getInstance(AccountSteps.context).getWorkInfosForUniqueWork("worker_feedback").get().count { !it.state.isFinished })
    }

    /** A revoked session not yet due for refresh: its calls are sent again twice, then told and logged out. */
    @Test
    fun revokedSessionNotDueForRefreshEndsAfterTheRetries() {
        standIn.signedIn()
        standIn.server.revokeTokens("ana@example.org")

        // The home's own calls fail quietly; adding a postcard recipient is refused and told.
        AppStart.launch() as BrMainPage
        val page = Robolectric.buildActivity(AddEmailRecipientPage::class.java).setup().get()
        AccountSteps.type(page, R.id.et_email, "leo@example.org")
        AccountSteps.click(page, R.id.btn_add_recipient)
        idleUntil("the session alert") { AccountSteps.dialogTexts().contains("Authorization has been denied for this request.") }
        AccountSteps.dialogClick(R.id.btn_confirm)
        assertBackOnSignIn(page)
    }

    /** More than 3 failed refreshes: the home's token check ends the session. */
    @Test
    fun repeatedRefreshFailuresEndTheSessionOnHome() {
        preferences.token = standIn.signedIn().apply { tokenFailures = 4 }
        val home = AppStart.launch() as BrMainPage
        idleUntil("the alert") { AccountSteps.dialogTexts().contains("Your session could not be verified. Please log in again.") }
        AccountSteps.dialogClick(R.id.btn_confirm)
        assertBackOnSignIn(home)
    }
}
