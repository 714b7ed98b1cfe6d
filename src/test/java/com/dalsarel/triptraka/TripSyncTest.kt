package com.dalsarel.triptraka

import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import com.dalsarel.triptraka.SyncSteps.app
import com.dalsarel.triptraka.SyncSteps.waitFor
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.activities.BrAccountCreatedPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.services.BrSyncTripService
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The trip sync (BrSyncTripService on SyncTripService), started by the periodic trip worker from home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class TripSyncTest {
    @get:Rule val standIn = PhotoSteps.StandIn()
    private val server get() = standIn.server

    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    /** The trip worker, fired from home: the trip sync job runs and everything it checks lands on the device. */
    private fun runTripSync() {
        assertEquals(WorkInfo.State.ENQUEUED, SyncSteps.fire("worker_trip").state)
        SyncSteps.runJob(BrSyncTripService::class.java, 1000)
    }

    @Test
    fun tripSyncStoresTheNewCruiseAndRefreshesTheActiveOnesFeaturesDocumentsAndTemplates() {
        SyncSteps.startSignedInAtHome()
        // The user adds a second cruise on the website; the active cruise's features were last
        // checked 20 minutes ago (it polls every 15), the cruise itself 7 hours ago (every 6) and
        // the operator has renamed it since; the stored postcard template is an old version.
        SyncSteps.website(server, "POST", "trip/T200/register")
        val trips = BrTripRepository(app)
        trips.updateLastCheckFeature(SyncSteps.minutesAgo(20), "T100")
        trips.updateLastCheckTrip(SyncSteps.minutesAgo(420), "T100")
        server.editSeed { it.getAsJsonArray("Trips")[0].asJsonObject.run {
            addProperty("Name", "Danube Discovery Plus")
            addProperty("LastModified", "2027-02-01T08:00:00")
        } }
        trips.updateEmailtemplate(trips.findEmailTemplate("ET-LANDSCAPE")!!.copy(html = "<p>old</p>", lastModified = "2026-01-01T00:00:00"))

        runTripSync()

        waitFor("the sync") { trips.findAllCruiseInfos("T100").size == 2 && trips.findEmailTemplate("ET-LANDSCAPE")?.html != "<p>old</p>" }
        assertEquals(setOf("T100", "T200"), TripRepository(app).findAll().map { it.id }.toSet())
        waitFor("the renamed cruise") { TripRepository(app).find("T100").get()!!.name == "Danube Discovery Plus" }
        assertTrue(trips.findEmailTemplate("ET-LANDSCAPE")!!.html.contains("[@TripUpdateMessage]"))
        assertEquals(listOf("OF1-T100", "OF2-T100"), trips.findAllOffers("T100").map { it.id!! }.sorted())
        val note = SyncSteps.notifications().last()
        assertEquals("Cruise Information", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("New cruise information is available.", note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        val opens = shadowOf(note.contentIntent).savedIntent
        assertEquals("T100", opens.getStringExtra("tripId"))
        assertTrue(opens.getStringExtra("tripInfoId") in setOf("CI1", "CI2"))
        assertTrue(SyncSteps.minutesAgo(1) <= TripRepository(app).find("T100").get()!!.lastFeatureCheck)
    }

    /** Confirms the sync's alert (home may show its own messages beside it) and returns the screen it leads to. */
    private fun confirmAlert(message: Int): Intent {
        fun alert() = ShadowDialog.getShownDialogs().lastOrNull {
            it.isShowing && it.findViewById<TextView>(R.id.txt_description)?.text?.toString() == app.getString(message)
        }
        waitFor("the alert") { alert() != null }
        alert()!!.findViewById<View>(R.id.btn_confirm).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun tripSyncMovesOffARetractedActiveTripAndTellsTheOpenScreen() {
        SyncSteps.startSignedInAtHome()
        // The operator moves the booking to the autumn departure of the same cruise.
        SyncSteps.website(server, "POST", "trip/T102/register")
        SyncSteps.website(server, "POST", "trip/T100/deregister")

        runTripSync()

        val next = confirmAlert(R.string.dialog_message_tripactivechange)
        assertEquals(BrMainPage::class.java.name, next.component!!.className)
        assertEquals("T102", Preferences(app).tripActiveId)
        assertEquals(listOf("T102"), TripRepository(app).findAll().map { it.id })
        // The retracted trip is only hidden, so it comes back as it was if offered again.
        assertEquals(true, TripRepository(app).find("T100").get()!!.isHidden)
    }

    @Test
    fun tripSyncWithNoTripLeftSendsTheAppBackToTheSetupWizard() {
        SyncSteps.startSignedInAtHome()
        SyncSteps.website(server, "POST", "trip/T100/deregister")

        runTripSync()

        val next = confirmAlert(R.string.dialog_message_tripsempty)
        assertEquals(BrAccountCreatedPage::class.java.name, next.component!!.className)
        assertEquals(AccountCreatedPage.STEP.STEP2.ordinal, Preferences(app).accountCreatedIndex)
    }

    @Test
    fun tripSyncRemindsOfTheExcursionCutoffAtItsHourOnceADay() {
        // The cruise is under way; the Budapest tour is today and its reminder is set for this hour.
        val today = LocalDate.now()
        server.editSeed { it.getAsJsonArray("Trips")[0].asJsonObject.run {
            addProperty("StartDate", "${today.minusDays(1)}T00:00:00")
            addProperty("EndDate", "${today.plusDays(6)}T00:00:00")
            getAsJsonArray("Activities")[0].asJsonObject.run {
                addProperty("Date", "$today")
                addProperty("CutoffReminder", "${LocalDateTime.now().truncatedTo(ChronoUnit.HOURS)}:00")
                addProperty("CutoffUtc", "${today}T23:00:00")
            }
        } }
        SyncSteps.startSignedInAtHome()
        fun reminders() = SyncSteps.notifications().filter { shadowOf(it.contentIntent).savedIntent.getStringExtra("activityId") == "A1" }

        runTripSync()

        waitFor("the reminder") { reminders().isNotEmpty() }
        assertEquals("Excursion selection closes soon.", reminders().single().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The next sync the same hour checks the cruise's features again, but reminds no more.
        TripRepository(app).updateLastCheckFeature(SyncSteps.minutesAgo(20), "T100")
        BrDataManager().checkTripSyncTask(app)
        SyncSteps.runJob(BrSyncTripService::class.java, 1000)
        waitFor("the second sync") { SyncSteps.minutesAgo(1) <= TripRepository(app).find("T100").get()!!.lastFeatureCheck }
        assertEquals(1, reminders().size)
    }

    @Test
    fun aResentSurveyTheServerRefusesStaysUnsentForTheNextSync() {
        SyncSteps.startSignedInAtHome()
        // Answered offline; the operator has since made the dietary question mandatory.
        val answered = runBlocking { BrDataManager().surveyQuestionnaires("sv1", "T100") }!!
        answered.itemResponses!!.forEach { it.guestResponse = mapOf("12" to "yes", "16" to "3")[it.id] }
        BrQuestionnaireRepository(app).updateResponse("sv1", "T100", answered.itemResponses!!)
        BrQuestionnaireRepository(app).updateSurvey(answered.apply { isCompleted = true })
        server.editSeed { seed -> seed.getAsJsonArray("Trips")[0].asJsonObject.getAsJsonArray("Surveys")[0].asJsonObject
            .getAsJsonArray("Items")[2].asJsonObject.addProperty("Mandatory", true) }

        runTripSync()

        val log = File(app.filesDir, (app as MainApplication).logFileUrl)
        waitFor("the refusal") { log.exists() && log.readText().contains("Survey not submitted") }
        assertFalse(BrQuestionnaireRepository(app).findQuestionnaire("T100", "sv1")!!.isSubmitted)
    }

    @Test
    fun tripSyncRemindsOfTheOpenHealthSurveyAndResendsWhatWasAnsweredOffline() {
        SyncSteps.startSignedInAtHome()
        // Both questionnaires as the survey page leaves them: the health one loaded, not answered;
        // the pre-cruise one answered while offline (completed, not sent).
        runBlocking { BrDataManager().surveyQuestionnaires("sv2", "T100") }!!
        val answered = runBlocking { BrDataManager().surveyQuestionnaires("sv1", "T100") }!!
        answered.itemResponses!!.forEach { it.guestResponse = mapOf("12" to "yes", "16" to "3")[it.id] }
        BrQuestionnaireRepository(app).updateResponse("sv1", "T100", answered.itemResponses!!)
        BrQuestionnaireRepository(app).updateSurvey(answered.apply { isCompleted = true })
        // ... and the excursion choice saved while offline, as SelectActivityPage keeps it.
        BrPreferences(app).storeActivitySelectionSubmitRequest("T100", ActivitySelectionSubmitRequest("204", "T100", Utils.getTimeStamp()).apply {
            items = arrayListOf(ActivitySelectionItemRequest("A1", "P1", 1, "", arrayListOf("G1"), "2027-05-02", "Morning"))
        })
        BrPreferences(app).storeLastSelectionsSaved("T100", Utils.getDateNow())

        runTripSync()

        waitFor("the answers resent") { BrQuestionnaireRepository(app).findQuestionnaire("T100", "sv1")!!.isSubmitted }
        assertTrue(SyncSteps.website(server, "GET", "survey/sv1/status?tripId=T100").contains("\"Completed\":true"))
        waitFor("the selections resent") { BrPreferences(app).getActivitySelectionSubmitRequest("T100") == null }
        assertTrue(SyncSteps.website(server, "GET", "activity/registrations?tripId=T100").contains("\"ActivityId\":\"A1\""))
        val reminder = SyncSteps.notifications().single { shadowOf(it.contentIntent).savedIntent.getStringExtra("surveyId") == "sv2" }
        assertEquals("Please answer the health questionnaire before boarding.", reminder.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
