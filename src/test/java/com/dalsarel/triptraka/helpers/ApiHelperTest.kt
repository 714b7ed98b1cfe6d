/*
 * Runs sign-up, sign-in, account status and token refresh over HTTP against a backend started on a
 * free port for each test. startServer points the app at it through the triptraka.baseUrl
 * property, wipes stored data and signs Ana up, so each test begins with one known account; signIn
 * stores a successful token the way the login screen does.
 */
package com.dalsarel.triptraka.helpers

import backend.BackendServer
import com.dalsarel.triptraka.SettingsSteps
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's network layer (ApiHelper, BrApiHelper, DataManager) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = BackendServer.start(0)
        System.setProperty("triptraka.baseUrl", server.baseUrl())
        // The database helper is a process-wide singleton, so each test starts from the logout wipe.
        BrAccountRepository(context).clearStorage()
        signUp("ana@example.org", "secret1")
    }

    @After
    fun stopServer() {
        server.stop()
        // Clearing the property keeps the stopped server's address out of later tests in the same
        // JVM.
        System.clearProperty("triptraka.baseUrl")
    }

    private fun signUp(email: String, password: String) {
        val created = SettingsSteps.await<Pair<TokenLogin?, ErrorResponse>?> { ApiHelper(context).createAccount(email, password, "Ana", "Rivera", it) }
        // Sign-up must give back a token value, or every test fails in setup.
        assertTrue(created?.first?.value != null)
    }

    /** BrApiHelper.login, then what LoginPage.loginResponse / loginSuccess do with a token. */
    private fun signIn(email: String, password: String): Pair<TokenLogin?, ErrorResponse?>? {
        val result = SettingsSteps.await<Pair<TokenLogin?, ErrorResponse?>?> { done -> BrApiHelper(context).login(email, password) { done(it) } }
        // Only a successful result is stored; on failure first is null and Preferences is left as
        // it was, which the wrong-password test relies on.
        result?.first?.let {
            it.platform = "ct"
            Preferences(context).token = it
        }
        return result
    }

    @Test
    fun signInStoresTheTokenAndItOpensTheAccount() {
        val signedIn = signIn("ana@example.org", "secret1")!!.first!!

        assertEquals(signedIn.value, Preferences(context).token!!.value)
        val status = SettingsSteps.await<Pair<AccountStatus, ErrorResponse>?> { BrApiHelper(context).accountStatus(it) }
        assertEquals("Ana", status!!.first.firstname)
    }

    @Test
    fun wrongPasswordComesBackWithTheServersMessage() {
        val result = signIn("ana@example.org", "not-the-password")!!

        assertNull(result.first)
        // The server's own error text comes back unchanged as the message.
        assertEquals("The email address or password is incorrect.", result.second!!.message)
        assertNull(Preferences(context).token)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() {
        server.setTokenLifetimeSeconds(1)
        val expiring = signIn("ana@example.org", "secret1")!!.first!!.value
        // With a one-second lifetime, 1.5 s of sleep leaves the token expired; the lifetime then
        // goes back to an hour so the refreshed token stays valid.
        Thread.sleep(1500)
        server.setTokenLifetimeSeconds(3600)

        // withTimeout bounds the refresh and retry at 20 s, so a stuck refresh fails the test
        // instead of hanging.
        val status = runBlocking { withTimeout(20_000) { DataManager().accountStatus(forceLoad = true) } }

        assertEquals("Ana", status!!.firstname)
        val refreshed = Preferences(context).token!!
        assertNotEquals(expiring, refreshed.value)
        assertFalse(refreshed.isRefreshing)
    }
}
