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

/** J02: sign-in with email and password, and the sync that follows it; J04 forgot password. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue5SignInTest {
    @get:Rule val standIn = Issue5.StandIn()

    @Test
    fun signInSyncsTheAccountAndOpensHome() {
        standIn.account("ana@example.org", "secret1", "T200")
        val login = AppStart.launch() as BrLoginPage

        Issue5.signIn(login, "ana@example.org", "secret1")

        val home = Issue5.open<BrMainPage>()
        val preferences = BrPreferences(Issue5.context)
        assertEquals("ct", preferences.token!!.platform)
        assertTrue(preferences.token!!.isSyncCompleted)
        assertTrue(preferences.registrationId!!.isNotEmpty())
        assertEquals("T200", preferences.tripActiveId)
        assertEquals("ana@example.org", AccountRepository(Issue5.context).getAccountProfile()!!.email)
        assertEquals(listOf("T200"), TripRepository(Issue5.context).findAll().map { it.id })
        assertTrue(login.isFinishing)

        // With only the start's set-up, the home's map shows the cruise's ports (stubs/host's renderer).
        Issue8.openMap(home)
        assertEquals(listOf("Bergen", "Alesund", "Tromso"), MapRenderer.markers.mapNotNull { it.title })
        Issue8.leaveAll()
    }

    @Test
    fun emptyFieldsAndAWrongPasswordAreTold() {
        standIn.account("ana@example.org", "secret1")
        val login = AppStart.launch() as BrLoginPage

        Issue5.signIn(login, "ana@example.org", "   ")
        idleUntil("the alert") { Issue5.dialogTexts().contains("Please enter username or password") }
        assertTrue(Issue5.dialogTexts().contains("Invalid credentials"))
        Issue5.dialogClick(R.id.btn_confirm)

        Issue5.type(login, R.id.et_password, "secret2")
        Issue5.click(login, R.id.btn_login)
        idleUntil("the server's message") { Issue5.text(login, R.id.txt_invalid) == "The email address or password is incorrect." }
        AppStart.idle(500)
        assertNull(Issue5.dialog()) // told once, under the form
        assertNull(BrPreferences(Issue5.context).token)
        assertFalse(login.isFinishing)
    }

    /** J04: forgot password. */
    @Test
    fun forgotPasswordOpensTheServersPage() {
        val login = AppStart.launch() as BrLoginPage
        Issue5.click(login, R.id.btn_login)
        Issue5.click(login, R.id.txt_forgot)

        var browser: Intent? = null
        idleUntil("the browser") { Issue5.nextStarted(login)?.takeIf { it.action == Intent.ACTION_VIEW }?.also { browser = it } != null }
        assertEquals(standIn.server.baseUrl() + "web/forgot-password.html", browser!!.dataString)
    }
}
