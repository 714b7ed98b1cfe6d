/*
 * Robolectric tests that drive account deletion and archiving from the profile page against the
 * rule's test server. Each test opens the deletion page with openDeletion, picks delete or
 * archive, answers the question dialog and reason with confirmWithReason, and then checks the
 * login page the app moves to. After deletion, the stored token is gone and the old credentials
 * are refused. After archiving, signing in again shows the disabled-account dialog, and its
 * support action starts an email chooser. confirmWithReason only works once the delete button has
 * raised the question dialog it confirms.
 */
package com.dalsarel.triptraka

import android.content.Intent
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.SettingsSteps.tap
import com.dalsarel.triptraka.SettingsSteps.text
import com.dalsarel.triptraka.activities.AccountProfilePage
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.DeleteAccountPage
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Deleting or archiving the account, from the profile page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class DeleteAccountTest {
    @get:Rule val server = SettingsSteps.Server()

    /**
     * Navigates home, then the account profile, then its delete button, and waits until the
     * question label holds its full text, so callers get a page whose content is already loaded.
     */
    private fun openDeletion(): DeleteAccountPage {
        val profile = SettingsSteps.fromMenu<AccountProfilePage>(SettingsSteps.home(), R.id.btn_account_profile)
        click(profile, R.id.btn_delete_account)
        val page = open<DeleteAccountPage>()
        idleUntil("the question") { text(page, R.id.lbl_permanent) == "Do you want to delete your account for good or archive it?" }
        return page
    }

    /**
     * Clicks the radio button at that index so the group's own check handling runs as on a tap;
     * the cast throws if that child is not a RadioButton.
     */
    private fun choose(page: DeleteAccountPage, group: Int, index: Int) =
        (page.findViewById<RadioGroup>(group).getChildAt(index) as RadioButton).performClick()

    /** Confirms the question dialog, picks the first reason, writes a comment and sends. */
    private fun confirmWithReason(page: DeleteAccountPage) {
        tap(R.id.btn_confirm)
        choose(page, R.id.rg_dialog, 0)
        page.findViewById<EditText>(R.id.et_message).setText("Trip is over.")
        click(page, R.id.btn_dialog_delete_account)
    }

    /**
     * Calls the API helper directly and blocks on SettingsSteps.await until the login callback
     * hands back its (token, error) pair; the !! fails the test if that pair is null.
     */
    private fun signIn() = SettingsSteps.await<Pair<TokenLogin?, ErrorResponse?>?> { done -> BrApiHelper(SettingsSteps.context).login("ana@example.org", "secret1") { done(it) } }!!

    @Test
    fun deletesTheAccountOnceTheRequiredAnswerIsGiven() {
        val page = openDeletion()
        // Pressing delete with no recovery answer gives a dialog with an empty title and the
        // required-fields message, compared as one pair.
        click(page, R.id.rb_delete)
        click(page, R.id.btn_delete_account)
        assertEquals("" to "Please fill the required fields", dialog())
        tap(R.id.btn_confirm)
        // Choosing the first answer of the recover group fills the required field, so the next
        // press reaches the confirmation message instead.
        choose(page, R.id.rg_recover, 0)
        click(page, R.id.btn_delete_account)
        assertEquals(page.getString(R.string.dialog_accountdelete_confirmation_message), dialog().second)
        confirmWithReason(page)

        // Confirming lands on the login page, which shows the deleted dialog; the token is
        // cleared, and a fresh sign-in returns the incorrect-credentials error.
        val login = open<BrLoginPage>()
        assertEquals(page.getString(R.string.dialog_accountdeleted_title) to page.getString(R.string.dialog_accountdeleted_message), dialog())
        assertNull(Preferences(login).token)
        assertEquals("The email address or password is incorrect.", signIn().second!!.message)
    }

    @Test
    fun archivesTheAccount() {
        val page = openDeletion()
        // Archiving needs no recovery answer: a single press goes straight to the archive
        // question.
        click(page, R.id.rb_archive)
        click(page, R.id.btn_delete_account)
        assertEquals("Are you sure you want to archive your account?", dialog().second)
        confirmWithReason(page)

        val login = open<BrLoginPage>()
        assertEquals("Account Archived" to "Your account has been archived. Contact support if you want it restored.", dialog())
        tap(R.id.btn_confirm)

        // Signing in again shows the account-disabled dialog; "Contact Support" writes to support with the log.
        AccountSteps.signIn(login, "ana@example.org", "secret1")
        assertEquals("Account Disabled" to "Account has been disabled", dialog())
        tap(R.id.btn_confirm)
        tap(R.id.btn_confirm)
        var chooser: Intent? = null
        // Polls started intents and keeps the first one whose action is a chooser; intents with
        // any other action are passed over.
        idleUntil("the support email") { AccountSteps.nextStarted(login)?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The chooser wraps the email in EXTRA_INTENT; it must have exactly one recipient, an
        // attached stream and the prefilled text.
        val email = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("support@travel-app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM))
        assertEquals("Hello support@travel-app.example, my account has been disabled. Please help me to enable it.", email.getStringExtra(Intent.EXTRA_TEXT))
    }
}
