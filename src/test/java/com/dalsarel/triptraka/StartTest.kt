/*
 * Covers launch routing beyond StartRoutesTest. A synced account with no cruise resumes the setup
 * wizard, and a token the older app left in its "NativeStorage" preferences is imported and leads
 * to the sign-in sync. The StandIn rule supplies the server accounts and calls. Each test seeds
 * the device, launches, then reads the screen class, its intent extras and what the repositories
 * and Preferences hold afterwards.
 */
package com.dalsarel.triptraka

import android.content.Context
import com.dalsarel.triptraka.activities.BrAccountCreatedPage
import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.models.TripUpdate
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Launch and session routing (the paths StartRoutesTest doesn't take), with the old app's token import. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class StartTest {
    @get:Rule val standIn = AccountSteps.StandIn()
    private val context = AccountSteps.context

    @Test
    fun syncedAccountWithoutCruisesResumesTheSetupWizardAfterFetchingTheAppContent() {
        val server = standIn.account("ana@example.org", "secret1")
        // The terms are marked read on the server with the account's own token before anything
        // runs on the device.
        standIn.call("Account/TermsRead?read=true", server.getString("Token"))
        // The server's account answer is parsed straight into a TokenLogin and marked synced, so
        // the launch sees a finished sign-in.
        val token = Gson().fromJson(server.toString(), TokenLogin::class.java)
        token.isSyncCompleted = true
        Preferences(context).token = token

        val screen = AppStart.launch()

        assertEquals(BrAccountCreatedPage::class.java, screen.javaClass)
        // The extra defaults to true here, so this passes only if the intent explicitly carries
        // false, meaning the wizard is resumed rather than started for a new account.
        assertFalse(screen.intent.getBooleanExtra("is_new", true))
        // These are read from storage after the launch, so the start must have fetched the startup
        // message, the feature content and the api version before routing.
        assertEquals("Welcome aboard", BrAccountRepository(context).getStartupResponse()!!.title)
        assertTrue(FeatureRepository(context).getFeatureContent()!!.accountTermsContent.contains("terms of use"))
        assertEquals("v1", Preferences(context).apiVersion)
    }

    @Test
    fun oldAppsTokenIsImportedAndItsUnsentPhotosQueuedAfterTheSync() {
        // The account is created with trip T200, the same id the old storage lists in tripIDs and
        // updatesTripIDT200 below.
        val token = standIn.account("ana@example.org", "secret1", "T200")
        // What the old app left in its storage: JSON values, strings quoted.
        val old = JSONObject().put("Token", token.getString("Token")).put("Token_Type", "bearer")
            .put("Expires_In", 3600).put("Expires_On", token.getString("Expiry"))
        // Each string value is stored JSON-quoted: the token object and the proof secret go
        // through JSONObject.quote and loginType carries its own quotes, while tripIDs and the
        // update list are raw arrays. Of the two updates only the one marked unsent is expected in
        // the queue.
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
            .putString("dalsaRelToken", JSONObject.quote(old.toString()))
            .putString("proofSecret", JSONObject.quote(token.getString("Proof_Secret")))
            .putString("loginType", "\"ct\"")
            .putString("tripIDs", "[\"T200\"]")
            .putString("updatesTripIDT200", """[{"Id":7,"Message":"Sent before","unsent":false},
                {"Message":"Sunset over the fjord","localImage":"/sdcard/DCIM/fjord.jpg","Lat":69.6,"Lon":18.9,"unsent":true}]""")
            .commit()

        // The import leaves an unsynced token, so the start re-runs the sign-in sync (RetrySync).
        val login = AppStart.launch()
        assertEquals(BrLoginPage::class.java, login.javaClass)
        // is_synchronized true marks this sign-in screen as the sync retry rather than a fresh
        // sign-in.
        assertTrue(login.intent.getBooleanExtra("is_synchronized", false))

        // Opening home lets the re-run sync finish before the imported token and the photo queue
        // are checked.
        AccountSteps.open<BrMainPage>()
        val imported = Preferences(context).token!!
        assertEquals(token.getString("Token"), imported.value)
        assertEquals("ct", imported.platform)
        assertTrue(imported.isSyncCompleted)
        assertEquals("T200", Preferences(context).tripActiveId)
        val queued = TripRepository(context).findAllPhotos("T200")
        assertEquals(listOf("Sunset over the fjord"), queued.map { it.message })
        // The queued update carries the UPLOAD flag, stored as its enum ordinal.
        assertEquals(TripUpdate.Flag.UPLOAD.ordinal, queued[0].flag)
    }

    @Test
    fun oldAppsTokenWithoutItsLifetimeIsImportedToo() {
        val token = standIn.account("ana@example.org", "secret1", "T200")
        // Only Token and Token_Type are written, with no Expires_In or Expires_On.
        val old = JSONObject().put("Token", token.getString("Token")).put("Token_Type", "bearer")
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
            .putString("dalsaRelToken", JSONObject.quote(old.toString()))
            .putString("proofSecret", JSONObject.quote(token.getString("Proof_Secret")))
            .putString("loginType", "\"ct\"")
            .commit()

        // Without its lifetime the token is still imported, and the launch still goes to sign-in.
        assertEquals(BrLoginPage::class.java, AppStart.launch().javaClass)
        assertEquals(token.getString("Token"), Preferences(context).token?.value)
    }
}
