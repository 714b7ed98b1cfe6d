/*
 * Drives Facebook sign-in end to end under Robolectric, with facebookGrants playing the SDK's
 * FacebookActivity: it answers the login screen's request for a result with a token built from
 * that request. Each test starts at the sign-in screen or at create-account, taps the Facebook
 * button, hands back a token, and then checks the screen that opens, the dialog shown and the
 * token kept in Preferences. The standIn rule gives each test its server, and any account or
 * social email must be seeded on it before the app is launched.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.content.Intent
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.activities.BrAccountCreatedPage
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.CreateAccountPage
import com.dalsarel.triptraka.helpers.Preferences
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

/** Sign-in with Facebook (FbActivityBr in the sign-in and the create-account screens). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class FacebookTest {
    /**
     * JUnit runs this rule around each test, so every test starts with its own standIn and seeds
     * it before AppStart.launch().
     */
    @get:Rule val standIn = AccountSteps.StandIn()

    /**
     * The SDK's part, which can't reach Facebook here: the login screen LoginManager started for its
     * result answers with the token the user granted, as FacebookActivity does.
     */
    private fun facebookGrants(screen: Activity, token: String) {
        // Robolectric's nextStartedActivityForResult removes the entry it returns, so the first
        // non-null one is kept here; a second call would give null.
        var started: ShadowActivity.IntentForResult? = null
        idleUntil("the Facebook login screen") { shadowOf(screen).nextStartedActivityForResult?.also { started = it } != null }
        // The request must go to the SDK's FacebookActivity; any other login screen fails here.
        assertEquals(FacebookActivity::class.java.name, started!!.intent.component!!.className)
        // The LoginClient.Request that LoginManager packed into the intent supplies the
        // application id and the permissions, so the token matches what was asked for.
        val request = started!!.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
            .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        // The token grants exactly the requested permissions and expires 3_600_000 ms (one hour)
        // after now, with its last refresh set to now.
        val granted = AccessToken(token, request.applicationId, "fb-user", request.permissions, null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(System.currentTimeMillis() + 3_600_000), Date(), null)
        // createTokenResult wraps the token as a successful result, under the key LoginFragment
        // reads back.
        val result = Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, granted))
        // The result is delivered against the started intent, so its request code matches the one
        // the app waits for.
        shadowOf(screen).receiveResult(started!!.intent, Activity.RESULT_OK, result)
        AppStart.idle(300)
    }

    @Test
    fun facebookSignInOpensANewAccountAndItsSetup() {
        // The cast fails unless a fresh launch lands on the sign-in screen.
        val login = AppStart.launch() as BrLoginPage
        AccountSteps.click(login, R.id.btn_login)
        AccountSteps.click(login, R.id.btn_login_fb)

        facebookGrants(login, "fb-token-1")

        val setup = AccountSteps.open<BrAccountCreatedPage>()
        // is_new set to true marks the setup screen as opened for an account that was just
        // created.
        assertTrue(setup.intent.getBooleanExtra("is_new", false))
        val token = Preferences(AccountSteps.context).token!!
        // Comparing as a pair checks the platform and the access token in one assertion.
        assertEquals("fb" to "fb-token-1", token.platform to token.accessToken)
        // The SDK's current token holds the permissions the login asked for, because
        // facebookGrants copied them from the request.
        assertTrue(AccessToken.getCurrentAccessToken()!!.permissions.containsAll(listOf("public_profile", "email")))
    }

    @Test
    fun facebookFromCreateAccountJoinsTheExistingAccountWhenAsked() {
        standIn.account("ana@example.org", "secret1", "T200")
        // The server maps this token to Ana's email, so the social login runs into her existing
        // account with trip T200.
        standIn.server.setSocialEmail("fb-token-2", "ana@example.org")
        val login = AppStart.launch() as BrLoginPage
        AccountSteps.click(login, R.id.btn_create)
        // The intent is kept so it can be used later as the request when handing create-account's
        // result back to the sign-in screen.
        val started = AccountSteps.nextScreen()
        val create = AccountSteps.open<CreateAccountPage>(started)
        AccountSteps.click(create, R.id.btn_login_fb)

        facebookGrants(create, "fb-token-2")

        // The token goes back to the sign-in screen, which logs in with it: the email has an account.
        assertTrue(create.isFinishing)
        // Robolectric doesn't pass a finished screen's result to its caller, so the test forwards
        // the result code and the intent by hand.
        shadowOf(login).receiveResult(started, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        idleUntil("the account-exists question") { AccountSteps.dialogTexts().contains("Account Exists") }
        // The dialog's texts come in order: title, message, then the two buttons.
        assertEquals(listOf("Account Exists", "An account with this email address already exists.", "Cancel", "Continue"),
            AccountSteps.dialogTexts())
        AccountSteps.dialogClick(R.id.btn_confirm)

        AccountSteps.open<BrMainPage>()
        // After the join, the active trip is the existing account's T200, while the sign-in
        // platform stays fb.
        assertEquals("T200", Preferences(AccountSteps.context).tripActiveId)
        assertEquals("fb", Preferences(AccountSteps.context).token!!.platform)
    }
}
