/*
 * Tests how the app resumes the account setup wizard at launch from the step saved in
 * Preferences.accountCreatedIndex. startAtStep creates the account on the server, may record the
 * terms as read and sets the verified flag. It then stores the server's login answer as the token
 * and launches onto BrAccountCreatedPage, which starts the terms page when the terms are unread.
 * Each test drives one branch: skipping the last step, the unverified-email alerts and resend,
 * agreeing to the terms, and disagreeing, which logs out.
 */
package com.dalsarel.triptraka

import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.activities.AccountCreatedPage.STEP
import com.dalsarel.triptraka.activities.BookingCodePage
import com.dalsarel.triptraka.activities.BrAccountCreatedPage
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.ConnectFamilyFriendsPage
import com.dalsarel.triptraka.activities.TermsConditionPage
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.TokenLogin
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account setup wizard, the terms and the verification reminder, as the app resumes them at start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class SetupTest {
    @get:Rule val standIn = AccountSteps.StandIn()
    private val preferences get() = Preferences(AccountSteps.context)

    /** Signed up (token kept, the sync not done) and the wizard left at [step]; then the app started. */
    private fun startAtStep(step: STEP, termsRead: Boolean = true, verified: Boolean = true, vararg trips: String): BrAccountCreatedPage {
        // The server's answer is JSON holding the Token used by the terms call and the fields of
        // the stored TokenLogin.
        val server = standIn.account("ana@example.org", "secret1", *trips)
        if (termsRead) standIn.call("Account/TermsRead?read=true", server.getString("Token"))
        standIn.server.setAccountFlag("ana@example.org", "EmailVerified", verified)
        // isSyncCompleted is not set here; the skip test shows it set only once the wizard ends.
        val token = Gson().fromJson(server.toString(), TokenLogin::class.java)
        token.platform = "ct"
        preferences.token = token
        // The step is stored by ordinal, so reordering STEP would change which step a saved index
        // means.
        preferences.accountCreatedIndex = step.ordinal
        return AppStart.launch() as BrAccountCreatedPage
    }

    @Test
    fun lastStepSkippedOpensTheCruise() {
        // The trip on the account becomes the active trip once the wizard finishes.
        val wizard = startAtStep(STEP.STEP3, trips = arrayOf("T200"))
        val texts = AppStart.visibleTexts(wizard)
        assertTrue(texts.toString(), texts.containsAll(listOf("Create Account", "Add Cruise", "Connect",
            "Add the family and friends who should receive your photos and postcards.", "Skip")))

        AccountSteps.click(wizard, R.id.btn_skip)
        assertTrue(AccountSteps.dialogTexts().contains("Skip this step?"))
        AccountSteps.dialogClick(R.id.btn_confirm)

        AccountSteps.open<BrMainPage>()
        assertTrue(wizard.isFinishing)
        assertTrue(preferences.token!!.isSyncCompleted)
        assertEquals(STEP.DONE.ordinal, preferences.accountCreatedIndex)
        assertEquals("T200", preferences.tripActiveId)
    }

    @Test
    fun unverifiedEmailIsToldThenTheCruiseStepAndBackLogsOut() {
        val wizard = startAtStep(STEP.STEP2, verified = false)
        idleUntil("the verification alert") { AccountSteps.dialogTexts().contains("Email Not Verified") }
        AccountSteps.dialogClick(R.id.btn_confirm)
        assertFalse(wizard.findViewById<android.view.View>(R.id.btn_skip).isShown)
        assertEquals("Add My Cruise", AccountSteps.text(wizard, R.id.btn_action))

        AccountSteps.click(wizard, R.id.btn_action)
        assertEquals(BookingCodePage::class.java.name, AccountSteps.nextScreen().component!!.className)

        // Back on the wizard logs out: the login screen is started, and the token is cleared only
        // after some idling, hence the wait.
        wizard.onBackPressed()
        assertEquals(BrLoginPage::class.java.name, AccountSteps.nextScreen().component!!.className)
        idleUntil("the log-out") { preferences.token == null }
        assertTrue(wizard.isFinishing)
    }

    /** The connect step reminds an unverified user, who has the verification email sent again. */
    @Test
    fun unverifiedEmailIsRemindedOnTheConnectStepAndResent() {
        val wizard = startAtStep(STEP.STEP3, verified = false)
        idleUntil("the verification alert") { AccountSteps.dialogTexts().contains("Email Not Verified") }
        AccountSteps.dialogClick(R.id.btn_confirm)
        AccountSteps.click(wizard, R.id.btn_action)
        // ConnectFamilyFriendsPage is built from the intent the wizard started, since Robolectric
        // does not start it by itself.
        val connect = Robolectric.buildActivity(ConnectFamilyFriendsPage::class.java, AccountSteps.nextScreen()).setup()
        // The reminder comes on a resume once the page has the account's status.
        idleUntil("the reminder") { connect.pause().resume(); AccountSteps.dialogTexts().contains("Verify Your Email") }
        // Cancel here is the resend choice, as the next wait shows.
        AccountSteps.dialogClick(R.id.btn_cancel)
        idleUntil("the resend") { AccountSteps.dialogTexts().contains("Verification Sent") }
    }

    @Test
    fun unreadTermsAreShownAndAgreeingIsRecorded() {
        startAtStep(STEP.STEP2, termsRead = false)
        val terms = AccountSteps.open<TermsConditionPage>()
        idleUntil("the terms") { AccountSteps.text(terms, R.id.txt_data).contains("By creating an account you agree") }

        AccountSteps.click(terms, R.id.btn_agree)
        idleUntil("the terms page to close") { terms.isFinishing }
        // The server's status for the stored token confirms the agreement reached the server, not
        // only that the page closed.
        assertTrue(standIn.status(preferences.token!!.value!!).getBoolean("HasReadTerms"))
    }

    @Test
    fun disagreeingWithTheTermsLogsOut() {
        startAtStep(STEP.STEP2, termsRead = false)
        val terms = AccountSteps.open<TermsConditionPage>()
        AccountSteps.click(terms, R.id.btn_disagree)
        assertEquals(BrLoginPage::class.java.name, AccountSteps.nextScreen().component!!.className)
        idleUntil("the log-out") { preferences.token == null }
        assertNull(preferences.token)
    }
}
