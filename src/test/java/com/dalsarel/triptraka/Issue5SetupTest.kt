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

/** J06 the account setup wizard, J07 the terms and J41 the verification reminder, as the app resumes them at start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue5SetupTest {
    @get:Rule val standIn = Issue5.StandIn()
    private val preferences get() = Preferences(Issue5.context)

    /** Signed up (token kept, the sync not done) and the wizard left at [step]; then the app started. */
    private fun startAtStep(step: STEP, termsRead: Boolean = true, verified: Boolean = true, vararg trips: String): BrAccountCreatedPage {
        val server = standIn.account("ana@example.org", "secret1", *trips)
        if (termsRead) standIn.call("Account/TermsRead?read=true", server.getString("Token"))
        standIn.server.setAccountFlag("ana@example.org", "EmailVerified", verified)
        val token = Gson().fromJson(server.toString(), TokenLogin::class.java)
        token.platform = "ct"
        preferences.token = token
        preferences.accountCreatedIndex = step.ordinal
        return AppStart.launch() as BrAccountCreatedPage
    }

    @Test
    fun lastStepSkippedOpensTheCruise() {
        val wizard = startAtStep(STEP.STEP3, trips = arrayOf("T200"))
        val texts = AppStart.visibleTexts(wizard)
        assertTrue(texts.toString(), texts.containsAll(listOf("Create Account", "Add Cruise", "Connect",
            "Add the family and friends who should receive your photos and postcards.", "Skip")))

        Issue5.click(wizard, R.id.btn_skip)
        assertTrue(Issue5.dialogTexts().contains("Skip this step?"))
        Issue5.dialogClick(R.id.btn_confirm)

        Issue5.open<BrMainPage>()
        assertTrue(wizard.isFinishing)
        assertTrue(preferences.token!!.isSyncCompleted)
        assertEquals(STEP.DONE.ordinal, preferences.accountCreatedIndex)
        assertEquals("T200", preferences.tripActiveId)
    }

    @Test
    fun unverifiedEmailIsToldThenTheCruiseStepAndBackLogsOut() {
        val wizard = startAtStep(STEP.STEP2, verified = false)
        idleUntil("the verification alert") { Issue5.dialogTexts().contains("Email Not Verified") }
        Issue5.dialogClick(R.id.btn_confirm)
        assertFalse(wizard.findViewById<android.view.View>(R.id.btn_skip).isShown)
        assertEquals("Add My Cruise", Issue5.text(wizard, R.id.btn_action))

        Issue5.click(wizard, R.id.btn_action)
        assertEquals(BookingCodePage::class.java.name, Issue5.nextScreen().component!!.className)

        wizard.onBackPressed()
        assertEquals(BrLoginPage::class.java.name, Issue5.nextScreen().component!!.className)
        idleUntil("the log-out") { preferences.token == null }
        assertTrue(wizard.isFinishing)
    }

    /** J41: the connect step reminds an unverified user, who has the verification email sent again. */
    @Test
    fun unverifiedEmailIsRemindedOnTheConnectStepAndResent() {
        val wizard = startAtStep(STEP.STEP3, verified = false)
        idleUntil("the verification alert") { Issue5.dialogTexts().contains("Email Not Verified") }
        Issue5.dialogClick(R.id.btn_confirm)
        Issue5.click(wizard, R.id.btn_action)
        val connect = Robolectric.buildActivity(ConnectFamilyFriendsPage::class.java, Issue5.nextScreen()).setup()
        // The reminder comes on a resume once the page has the account's status.
        idleUntil("the reminder") { connect.pause().resume(); Issue5.dialogTexts().contains("Verify Your Email") }
        Issue5.dialogClick(R.id.btn_cancel)
        idleUntil("the resend") { Issue5.dialogTexts().contains("Verification Sent") }
    }

    @Test
    fun unreadTermsAreShownAndAgreeingIsRecorded() {
        startAtStep(STEP.STEP2, termsRead = false)
        val terms = Issue5.open<TermsConditionPage>()
        idleUntil("the terms") { Issue5.text(terms, R.id.txt_data).contains("By creating an account you agree") }

        Issue5.click(terms, R.id.btn_agree)
        idleUntil("the terms page to close") { terms.isFinishing }
        assertTrue(standIn.status(preferences.token!!.value!!).getBoolean("HasReadTerms"))
    }

    @Test
    fun disagreeingWithTheTermsLogsOut() {
        startAtStep(STEP.STEP2, termsRead = false)
        val terms = Issue5.open<TermsConditionPage>()
        Issue5.click(terms, R.id.btn_disagree)
        assertEquals(BrLoginPage::class.java.name, Issue5.nextScreen().component!!.className)
        idleUntil("the log-out") { preferences.token == null }
        assertNull(preferences.token)
    }
}
