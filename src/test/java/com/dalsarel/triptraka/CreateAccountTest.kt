/*
 * Covers creating an account from the sign-in screen's create button, with accounts held by the
 * standIn rule. Each test builds CreateAccountPage from the intent the sign-in screen started.
 * fill types the five form fields. answer waits for the create page to finish and then delivers
 * its result to the sign-in screen under the original intent. One test checks a new account's
 * setup step, token and server status; the other checks form validation and an existing email
 * leading back to sign-in.
 */
package com.dalsarel.triptraka

import android.app.Activity
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.activities.BrAccountCreatedPage
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.CreateAccountPage
import com.dalsarel.triptraka.helpers.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Create an account (CreateAccountPage, opened from the sign-in screen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class CreateAccountTest {
    /**
     * A JUnit rule around each test; the tests add accounts to it and read account status from it.
     */
    @get:Rule val standIn = AccountSteps.StandIn()

    /**
     * The last name and password are fixed, and first defaults so that only the case under test
     * changes it.
     */
    private fun fill(page: Activity, email: String, again: String, first: String = "Ana") {
        AccountSteps.type(page, R.id.et_email, email)
        AccountSteps.type(page, R.id.et_re_email, again)
        AccountSteps.type(page, R.id.et_fname, first)
        AccountSteps.type(page, R.id.et_lname, "Rivera")
        AccountSteps.type(page, R.id.et_password, "secret1")
    }

    /** The sign-in screen hands the create-account screen's answer back, as the system does. */
    private fun answer(login: Activity, create: Activity, started: android.content.Intent) {
        // Finishing is the sign that the create page has set its result; delivering the result
        // earlier would hand over an unset result.
        idleUntil("the create-account screen to close") { create.isFinishing }
        // The result goes to the sign-in screen for the same intent that started the create page,
        // and the idle lets the sign-in screen act on it.
        shadowOf(login).receiveResult(started, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        AppStart.idle(300)
    }

    @Test
    fun newAccountIsRegisteredAndTheSetupStarts() {
        // A fresh install launches onto BrLoginPage; the cast fails the test otherwise.
        val login = AppStart.launch() as BrLoginPage
        AccountSteps.click(login, R.id.btn_create)
        val started = AccountSteps.nextScreen()
        val create = AccountSteps.open<CreateAccountPage>(started)
        fill(create, "maria@example.org", "maria@example.org", "Maria")
        AccountSteps.click(create, R.id.btn_signup)

        answer(login, create, started)
        val setup = AccountSteps.open<BrAccountCreatedPage>()
        // The setup screen is told this is a new account through the is_new extra.
        assertTrue(setup.intent.getBooleanExtra("is_new", false))
        // A new account starts setup at step 2 and stores a token for platform "ct".
        assertEquals(AccountCreatedPage.STEP.STEP2.ordinal, Preferences(AccountSteps.context).accountCreatedIndex)
        val token = Preferences(AccountSteps.context).token!!
        assertEquals("ct", token.platform)
        val status = standIn.status(token.value!!)
        // The server holds the typed first name, and the terms are not yet read.
        assertEquals("Maria" to false, status.getString("FirstName") to status.getBoolean("HasReadTerms"))
    }

    @Test
    fun formIsCheckedAndAnExistingEmailLeadsBackToSignInWithOneTap() {
        standIn.account("ana@example.org", "secret1")
        val login = AppStart.launch() as BrLoginPage
        AccountSteps.click(login, R.id.btn_create)
        val started = AccountSteps.nextScreen()
        val create = AccountSteps.open<CreateAccountPage>(started)

        // An empty first name stops the signup with the all-fields message before any server call.
        fill(create, "ana@example.org", "ana@example.org", first = "")
        AccountSteps.click(create, R.id.btn_signup)
        idleUntil("the empty-field message") { AccountSteps.text(create, R.id.txt_invalid) == "Please fill in all fields." }
        // Different re-typed email gives the mismatch message.
        fill(create, "ana@example.org", "ana@example.com")
        AccountSteps.click(create, R.id.btn_signup)
        idleUntil("the mismatch message") { AccountSteps.text(create, R.id.txt_invalid) == "The email addresses do not match." }

        fill(create, "ana@example.org", "ana@example.org")
        AccountSteps.click(create, R.id.btn_signup)
        // A valid form for an email that is already registered gets the account-exists dialog.
        idleUntil("the account-exists dialog") { AccountSteps.dialogTexts().contains("ACCOUNT EXISTS") }
        assertTrue(AccountSteps.dialogTexts().contains("An account with this email address already exists. Log in instead?"))
        // Confirming closes the create page with RESULT_CANCELED, and the sign-in screen shows its
        // credentials with the email filled in.
        AccountSteps.dialogClick(R.id.btn_confirm)

        answer(login, create, started)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).resultCode)
        assertTrue(login.findViewById<android.view.View>(R.id.layout_credentials).isShown)
        assertEquals("ana@example.org", AccountSteps.text(login, R.id.et_email))
        // The sign-in screen stays open, waiting for the password.
        assertFalse(login.isFinishing)
        // One tap on Log In signs in.
        AccountSteps.type(login, R.id.et_password, "secret1")
        AccountSteps.click(login, R.id.btn_login)
        // Signing in finishes the sign-in screen.
        idleUntil("the sign-in") { login.isFinishing }
    }
}
