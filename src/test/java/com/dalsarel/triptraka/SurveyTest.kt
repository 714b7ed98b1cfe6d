/*
 * Drives the guest survey end to end against the LaunchSteps server. A guest answers both pages
 * and submits; a survey id the server lacks reports an error; a mandatory questionnaire opened
 * from a deep link blocks back until it is answered; a previewer can page through but not submit.
 * Each test starts and stops the server around itself, signs in and launches, then checks both the
 * locally stored questionnaire and the server's status through status().
 */
package com.dalsarel.triptraka

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.OnboardQuestionnairePage
import com.dalsarel.triptraka.activities.SplashPage
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.SurveyStatusResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guest survey (BaseSurvey, SurveyFragment, ViewRatingGuide), from the home's survey button to the server. */
@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    private val app = LaunchSteps

    @Before fun up() = app.startServer()
    @After fun down() = app.stopServer()

    /**
     * Asks for the status of sv1 on T100 and loops until the callback sets done. The result is the
     * first value of the callback's pair, or null when the callback received null.
     */
    private fun status(): SurveyStatusResponse? {
        var status: SurveyStatusResponse? = null
        var done = false
        BrApiHelper(app.context).getSurveyStatus("sv1", "T100") { status = it?.first; done = true }
        app.waitFor("survey status") { done }
        return status
    }

    @Test
    fun guestAnswersBothPagesThenTheSurveyShowsAsCompleted() {
        app.signIn()
        val home = app.launch() as BrMainPage
        app.click(home, R.id.btn_feature_survey)
        val survey = app.next<OnboardQuestionnairePage>()
        val screen = survey.window.decorView

        // Page 1: the mandatory question is checked before paging on.
        app.click(survey, R.id.btn_save)
        // Saving page 1 with the mandatory question unanswered shows this alert instead of moving
        // to the next page.
        assertEquals(listOf("Please answer all required questions.", "OK"), app.alert())
        app.confirmAlert()
        app.click(app.viewWithText(screen, "Yes")!!)
        app.views<EditText>(screen).single().setText("No nuts")
        app.click(survey, R.id.btn_save)

        // Page 2: a rating against the guide, then Submit.
        assertTrue(AppStart.visibleTexts(survey).containsAll(listOf("The booking website", "Good", "Submit")))
        // Picks the second unlabelled radio button among the rating choices, which stores "2" for
        // question 16 in the check below.
        app.click(app.views<RadioButton>(screen).filter { it.text.isEmpty() }[1])
        app.click(survey, R.id.btn_save)
        assertEquals(listOf("Saved Successfully", "OK"), app.alert())
        app.confirmAlert()
        assertTrue(survey.isFinishing)

        val stored = BrQuestionnaireRepository(app.context).findQuestionnaire("T100", "sv1")!!
        assertTrue(stored.isCompleted && stored.isSubmitted)
        // Only items holding a response are compared, keyed by item id: the yes answer to 12, the
        // free text for 13 and the rating for 16.
        assertEquals(mapOf("12" to "yes", "13" to "No nuts", "16" to "2"),
            stored.itemResponses!!.filter { it.hasResponse() }.associate { it.id to it.guestResponse })
        assertEquals(true, status()!!.completed)

        // The home button now only says it is done.
        app.returnTo(home)
        app.click(home, R.id.btn_feature_survey)
        // Once the survey is completed, the home button shows this notice instead of opening the
        // survey again.
        assertEquals(listOf("Pre-cruise questionnaire", "Your answers are saved.", "OK"), app.alert())
    }

    @Test
    fun missingSurveyIsReportedAndMandatoryOneKeepsTheGuestUntilAnswered() {
        app.signIn()
        // The survey button names a survey the server does not serve.
        runBlocking { BrDataManager().tripFeatures("T100") }
        val features = FeatureRepository(app.context)
        // The stored Surveys button is pointed at sv9, which the server does not serve, so opening
        // it reports the error below.
        features.updateFeatureButtonData(features.getAllFeaturebutton("T100").first { it.key == "Surveys" }.apply { surveyId = "sv9" })
        val home = app.launch() as BrMainPage
        app.click(home, R.id.btn_feature_survey)
        assertEquals(listOf("Error", "Survey not found. Please try again later.", "OK"), app.alert())

        // A survey stored from the home screen and then withdrawn keeps its copy when its page fetches it again.
        runBlocking { BrDataManager().surveyQuestionnaires("sv1", "T100") }
        // sv1 is removed from the seed only after it has been stored locally; the refetch passed
        // true then keeps the local copy rather than dropping it.
        app.server.editSeed { InfoSteps.trip(it).getAsJsonArray("Surveys").removeAll { s -> s.asJsonObject["Id"].asString == "sv1" } }
        runBlocking { BrDataManager().surveyQuestionnaires("sv1", "T100", true) }
        assertTrue(BrQuestionnaireRepository(app.context).findQuestionnaire("T100", "sv1") != null)

        // The mandatory health questionnaire (here opened from a link).
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("triptraka://app/survey/sv2"), app.context, SplashPage::class.java)
        app.launch(link)
        val survey = app.next<OnboardQuestionnairePage>()
        // Back on the mandatory survey raises this alert, and the page stays open.
        survey.onBackPressed()
        assertEquals(listOf("Please complete the survey", "OK"), app.alert())
        app.confirmAlert()
        assertFalse(survey.isFinishing)
        app.click(app.viewWithText(survey.window.decorView, "I have had no fever in the last 14 days.")!!)
        app.click(survey, R.id.btn_save)
        assertEquals(listOf("Saved Successfully", "OK"), app.alert())
        app.confirmAlert()

        // Opened again, it only says it is done and closes.
        app.launch(link)
        val again = app.next<OnboardQuestionnairePage>()
        assertEquals(listOf("Health questionnaire", "You have already answered the health questionnaire.", "OK"), app.alert())
        app.confirmAlert()
        assertTrue(again.isFinishing)
    }

    @Test
    fun previewerPagesThroughWithoutAnswersButCannotSubmit() {
        // The previewer flag is passed to signIn, and the rest of this test shows what a previewer
        // can and cannot do.
        app.signIn(previewer = true)
        val home = app.launch() as BrMainPage
        app.click(home, R.id.btn_feature_survey)
        val survey = app.next<OnboardQuestionnairePage>()
        // A single save moves on with nothing answered; the button then reads Submit but is
        // disabled.
        app.click(survey, R.id.btn_save)
        val submit = survey.findViewById<Button>(R.id.btn_save)
        assertEquals("Submit", submit.text.toString())
        assertFalse(submit.isEnabled)
        // The click and the 1500 ms idle give any submit time to reach storage and the server, and
        // both still show the survey incomplete.
        submit.performClick()
        AppStart.idle(1500)
        assertFalse(BrQuestionnaireRepository(app.context).findQuestionnaire("T100", "sv1")!!.isCompleted)
        assertEquals(false, status()!!.completed)
    }
}
