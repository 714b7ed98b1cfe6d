/*
 * Checks which screen the launcher reaches from what the device holds beforehand. With nothing
 * stored it lands on sign-in; with a synced token, an active trip and stored feature buttons it
 * lands on home, whose button texts are read back. Each test empties storage and builds the
 * providers first, then seeds Preferences and the repositories, and only then calls
 * AppStart.launch, so all seeding has to happen before the launch.
 */
package com.dalsarel.triptraka

import com.dalsarel.triptraka.activities.BrLoginPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.FeatureButtonData
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.models.Trip
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** Where the launcher (SplashPage) routes, from what is stored on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class StartRoutesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val gson = Gson()

    /** The database helper is a process-wide singleton, so each test starts from the logout wipe. */
    @Before
    fun wipe() {
        // Storage is cleared before createProviders runs, because rows left by an earlier test in
        // the same process would otherwise decide where this launch routes.
        BrAccountRepository(context).clearStorage()
        AppStart.createProviders()
    }

    @Test
    fun noTokenGoesToSignIn() {
        val screen = AppStart.launch()
        assertEquals(BrLoginPage::class.java, screen.javaClass)
        val texts = AppStart.visibleTexts(screen)
        assertTrue(texts.toString(), texts.containsAll(listOf("Log In", "Create an Account")))
    }

    @Test
    fun syncedTripGoesHomeWithItsFeatureButtons() {
        // What a credential login and its trip sync leave behind (LoginPage.loginResponse / loadData,
        // BrDataManager.syncTripAppFeatures), from the server's JSON.
        val token = gson.fromJson(
            """{"Token":"tok-1","Token_Type":"bearer","Expires_In":3600,"Expiry":"2099-01-01 00:00:00","Proof_Secret":"sec"}""",
            TokenLogin::class.java)
        // The JSON carries neither the platform nor the sync flag, so both are set after parsing;
        // a token left unsynced would send the start back to the sign-in sync instead of home.
        token.platform = "ct"
        token.isSyncCompleted = true
        val preferences = Preferences(context)
        preferences.token = token
        TripRepository(context).store(gson.fromJson(
            """{"Id":"T1","Name":"Baltic","StartDate":"2030-05-01T00:00:00","EndDate":"2030-05-08T00:00:00","Code":"ABC"}""",
            Trip::class.java))
        // The active id has to equal the stored trip's Id "T1", which is also the trip the feature
        // buttons below are keyed to.
        preferences.tripActiveId = "T1"
        val features = FeatureButtonData(JSONObject(
            """{"Surveys":[{"Title":"Guest Survey","Enabled":true,"SurveyId":"S1"}],
               |"ActivitySelect":{"Title":"Shore Excursions","Enabled":true}}""".trimMargin()), "T1")
        // Each parsed feature is made visible and stored, and get() blocks until that store
        // finishes, so every button row exists before the launch reads them.
        for (feature in features.featureList) {
            feature.dont_show = false
            FeatureRepository(context).storefeatureButtonData(feature).get()
        }

        val screen = AppStart.launch()
        assertEquals(BrMainPage::class.java, screen.javaClass)
        val texts = AppStart.visibleTexts(screen)
        // Home shows feature titles upper-cased, so "Guest Survey" is expected as "GUEST SURVEY".
        assertTrue(texts.toString(), texts.containsAll(listOf("GUEST SURVEY", "SHORE EXCURSIONS")))
    }
}
