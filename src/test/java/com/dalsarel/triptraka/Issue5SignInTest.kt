package com.dalsarel.triptraka

import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J02: sign-in with email and password, and the sync that follows it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue5SignInTest {
    @get:Rule val standIn = Issue5.StandIn()

    @Test
    fun signInSyncsTheAccountAndOpensHome() {
        standIn.account("ana@example.org", "secret1", "T200")
        val login = AppStart.launch() as BrLoginPage

        Issue5.signIn(login, "ana@example.org", "secret1")

        Issue5.open<BrMainPage>()
        val preferences = BrPreferences(Issue5.context)
        assertEquals("ct", preferences.token!!.platform)
        assertTrue(preferences.token!!.isSyncCompleted)
        assertTrue(preferences.registrationId!!.isNotEmpty())
        assertEquals("T200", preferences.tripActiveId)
        assertEquals("ana@example.org", AccountRepository(Issue5.context).getAccountProfile()!!.email)
        assertEquals(listOf("T200"), TripRepository(Issue5.context).findAll().map { it.id })
        assertTrue(login.isFinishing)
    }
}
