/*
 * Tests sign-in on BrLoginPage against the server of AccountSteps.StandIn. It covers a successful
 * sign-in and the data it stores, the local and server errors for bad input, and the
 * forgot-password link. The first test also opens the map from the home screen, reads the markers
 * that host.MapRenderer recorded, and then leaves through MapSteps.leaveAll.
 */
package com.dalsarel.triptraka

import android.content.Intent
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import host.MapRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in with email and password, and the sync that follows it; forgot password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class SignInTest {
    @get:Rule val standIn = AccountSteps.StandIn()

    @Test
    fun signInSyncsTheAccountAndOpensHome() {
        standIn.account("ana@example.org", "secret1", "T200")
        val login = AppStart.launch() as BrLoginPage

        AccountSteps.signIn(login, "ana@example.org", "secret1")

        val home = AccountSteps.open<BrMainPage>()
        val preferences = BrPreferences(AccountSteps.context)
        // Sign-in stores the token with the platform set and the sync marked done, plus a push
        // registration id.
        assertEquals("ct", preferences.token!!.platform)
        assertTrue(preferences.token!!.isSyncCompleted)
        assertTrue(preferences.registrationId!!.isNotEmpty())
        assertEquals("T200", preferences.tripActiveId)
        assertEquals("ana@example.org", AccountRepository(AccountSteps.context).getAccountProfile()!!.email)
        // Profile and trips are read from the local repositories, so these checks show that the
        // sync saved them on the device.
        assertEquals(listOf("T200"), TripRepository(AccountSteps.context).findAll().map { it.id })
        assertTrue(login.isFinishing)

        // With only the start's set-up, the home's map shows the cruise's ports (stubs/host's renderer).
        MapSteps.openMap(home)
        assertEquals(listOf("Bergen", "Alesund", "Tromso"), MapRenderer.markers.mapNotNull { it.title })
        MapSteps.leaveAll()
    }

    @Test
    fun emptyFieldsAndAWrongPasswordAreTold() {
        standIn.account("ana@example.org", "secret1")
        val login = AppStart.launch() as BrLoginPage

        // A blank password gives one alert holding both messages.
        AccountSteps.signIn(login, "ana@example.org", "   ")
        idleUntil("the alert") { AccountSteps.dialogTexts().contains("Please enter username or password") }
        assertTrue(AccountSteps.dialogTexts().contains("Invalid credentials"))
        AccountSteps.dialogClick(R.id.btn_confirm)

        AccountSteps.type(login, R.id.et_password, "secret2")
        AccountSteps.click(login, R.id.btn_login)
        // A wrong password shows the server's message in txt_invalid on the form.
        idleUntil("the server's message") { AccountSteps.text(login, R.id.txt_invalid) == "The email address or password is incorrect." }
        // Idles a while before checking that no dialog came as well.
        AppStart.idle(500)
        assertNull(AccountSteps.dialog()) // told once, under the form
        assertNull(BrPreferences(AccountSteps.context).token)
        assertFalse(login.isFinishing)
    }

    /** Forgot password. */
    @Test
    fun forgotPasswordOpensTheServersPage() {
        val login = AppStart.launch() as BrLoginPage
        // Tapped once before the form is used, as SettingsSteps.home also does before typing.
        AccountSteps.click(login, R.id.btn_login)
        AccountSteps.click(login, R.id.txt_forgot)

        var browser: Intent? = null
        // The browser intent need not be the first one started, so the poll keeps the first
        // ACTION_VIEW intent it meets.
        idleUntil("the browser") { AccountSteps.nextStarted(login)?.takeIf { it.action == Intent.ACTION_VIEW }?.also { browser = it } != null }
        assertEquals(standIn.server.baseUrl() + "web/forgot-password.html", browser!!.dataString)
    }
}
