/*
 * Tests the rating prompt that BrMainPage shows when the rating preference counts two daily
 * planner visits, and the feedback page it can lead to. A Robolectric shadow replaces
 * FirebaseAnalytics.logEvent and records each event name with its response in a shared list, which
 * homeAfterUse clears before each launch. Feedback sent by the app is read back from the server as
 * a JSON array. After each path, the stored RatingPreference is checked for the shown flag, the
 * recorded cruise and the reset counter.
 */
package com.dalsarel.triptraka

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.SettingsSteps.tap
import com.dalsarel.triptraka.activities.AppFeedbackPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.models.RatingPreference
import com.dalsarel.triptraka.widgets.CustomRateDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** The rating prompt on the home screen once the app was used enough, and app feedback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE, shadows = [RatingTest.Analytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class RatingTest {
    /** Keeps the analytics events that the app logs, each with its "response". */
    @Implements(FirebaseAnalytics::class)
    class Analytics {
        /**
         * Replaces the real logEvent, so no analytics call is made; a missing bundle or response
         * is kept as null.
         */
        @Implementation fun logEvent(name: String, params: Bundle?) { events += name to params?.getString("response") }
        /**
         * Kept in the companion because Robolectric, not the test, creates the shadow instances;
         * hence the clear() in homeAfterUse.
         */
        companion object { val events = mutableListOf<Pair<String, String?>>() }
    }

    @get:Rule val server = SettingsSteps.Server()

    /** The home screen after the daily planner was opened twice (DailyCruiserPage counts it). */
    private fun homeAfterUse(): BrMainPage {
        Analytics.events.clear()
        SettingsSteps.account()
        SettingsSteps.signIn()
        val preferences = BrPreferences(SettingsSteps.context)
        // Set before launch so BrMainPage reads the count at start. The second test sets it back
        // to 2 to show that the count alone does not bring the prompt back.
        preferences.ratingPreference = RatingPreference().apply { dailyCruiserOpenedCount = 2 }
        return AppStart.launch() as BrMainPage
    }

    /**
     * The server's feedback() is a JSON string; parsing it as an array lets the tests count
     * submissions and read fields by key.
     */
    private fun feedback() = JsonParser.parseString(SettingsSteps.server.feedback()).asJsonArray

    @Test
    fun notEnjoyingTheAppLeadsToTheFeedbackPage() {
        val home = homeAfterUse()
        assertEquals("Are you enjoying using ${home.mainApplication.applicationName}?", dialog().second)
        tap(R.id.btn_confirm)
        assertEquals(home.getString(R.string.apprating_dialog_feedback_message), dialog().second)
        tap(R.id.btn_cancel)
        val page = open<AppFeedbackPage>()
        assertEquals(listOf("feedback_enjoy_yesno" to "no", "feedback_send_yesno" to "yes"),
            Analytics.events.filter { it.first.startsWith("feedback_") })
        click(page, R.id.btn_send)
        // Sending with an empty message posts nothing: after a second of idling, the server still
        // has no feedback.
        AppStart.idle(1000)
        assertEquals(0, feedback().size())
        page.findViewById<EditText>(R.id.et_message).setText("Please add a dark mode.")
        click(page, R.id.chk_contact_me)
        click(page, R.id.btn_send)

        assertEquals(home.getString(R.string.appfeedback_dialog_success_message), dialog().first)
        val sent = feedback().single().asJsonObject
        assertEquals(listOf("Please add a dark mode.", "T100", "1", "0", "false"),
            listOf("Feedback", "TripId", "Type", "Rating", "Auto").map { sent[it].asString })
        tap(R.id.btn_confirm)
        assertTrue(page.isFinishing)
        assertTrue(BrPreferences(home).ratingPreference!!.isRatingDialogShown)
    }

    @Test
    fun enjoyingTheAppOpensTheStoreAndThePromptComesOncePerTrip() {
        val home = homeAfterUse()
        dialog()
        tap(R.id.btn_cancel)
        idleUntil("the rate dialog") { ShadowDialog.getLatestDialog() is CustomRateDialog }
        tap(R.id.btn_confirm)
        val store = shadowOf(home.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "market://details?id=${home.packageName}", store.action to store.dataString)
        val rating = BrPreferences(home).ratingPreference!!
        assertTrue(rating.isRatingDialogShown)
        // The trip id is stored with a trailing comma, and the later check matches whole entries
        // of this list.
        assertEquals("T100,", rating.cruiseIdsShown)
        assertEquals(0, rating.dailyCruiserOpenedCount)

        // Later, without the prompt marked as shown, another two daily planner visits on this cruise
        BrPreferences(home).ratingPreference = rating.apply { isRatingDialogShown = false; dailyCruiserOpenedCount = 2 }
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(BrMainPage::class.java).setup()
        AppStart.idle(2000)
        // The same dialog object as before means no new prompt: the cruise already in
        // cruiseIdsShown blocks it, even with the count at 2 and the flag cleared.
        assertTrue(ShadowDialog.getLatestDialog() === before)

        // A cruise whose id only begins with this one's is another cruise: the prompt comes.
        BrPreferences(home).ratingPreference = rating.apply { cruiseIdsShown = "T1001," }
        Robolectric.buildActivity(BrMainPage::class.java).setup()
        idleUntil("the prompt") { ShadowDialog.getLatestDialog() !== before }
    }
}
