/*
 * Loads the survey for a trip and decides whether to show an alert, switch to a newer survey named
 * by the trip status, or hand the decision to the remote survey status check. The survey id is
 * kept in a shared Ref holder, so a replacement found here is seen by the caller and by the
 * SurveyStatusCallback built at the end. Every alert path clears the clicked button and the main
 * loader on the UI thread. The remote path leaves that reset to the callback.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.SurveyResponse
import kotlin.jvm.internal.Ref

class GuestSurveyNewTask(
    private val surveyId: Ref.ObjectRef<String?>,
    private val tripId: String,
    private val page: BrMainPage,
    private val tag: String,
    private val tripAppFeature: FeatureButtonItem
){

    /**
     * All UI work is posted through page.runOnUiThread. Data loading, logging and the ping result
     * are handled directly in this suspend call.
     */
    suspend fun invokeSuspend() {
        val survey = Ref.ObjectRef<SurveyResponse?>()
        survey.element = BrDataManager().surveyQuestionnaires(surveyId.element!!, tripId)

        if (survey.element == null) {
            page.runOnUiThread {
                page.setButtonClicked(false)
                page.showLoadingMain(false)
                page.showAlert(
                    page.getString(R.string.dialog_error_title),
                    "Survey not found. Please try again later."
                )
            }

        } else {
            Log.i(page, tag, "Survey Found. Checking if initial loaded")

            // Only a survey that is neither started nor completed is checked against the trip
            // status. A started or completed survey goes straight to the completion check below.
            if (!survey.element!!.isStarted && !survey.element!!.isCompleted) {
                Log.i(page, tag, "Survey not yet loaded. Checking connection.")
                // isShowInternetError = false keeps the ping quiet, so the only message shown is
                // the feature's offline message or the default text below.
                val connected = page.isPingConnected(isShowInternetError = false).get()
                if (!connected) {
                    page.runOnUiThread {
                        page.setButtonClicked(false)
                        page.showLoadingMain(false)
                        Log.i(
                            page,
                            tag,
                            "Survey needs to load from server. Connection is not available"
                        )
                        if (tripAppFeature.offlineMessage != null) {
                            page.showAlert("Guest Survey", tripAppFeature.offlineMessage!!)
                        } else {
                            val message = "An internet connection is required to commence the survey. " +
                                    "\nPlease check your connection and try again once you are connected."
                            page.showAlert("Guest Survey", message)
                        }
                    }
                    // Stops here, so an unstarted survey is never opened without a connection.
                    return
                }

                val status = BrDataManager().getTripStatus(tripId)

                val surveyStatusVersion = status?.surveyVersion
                val featureSurveyVersion = tripAppFeature.surveyVersion
                val surveyStatusId = status?.surveyId

                // The comparison runs only when the status gives both an id and a version and the
                // feature has a version. If any of them is null, the original survey is kept.
                if (surveyStatusId != null && surveyStatusVersion != null && featureSurveyVersion != null) {
                    Log.i(
                        page,
                        "Survey",
                        "Comparing the survey id ${surveyId.element} and version " +
                                "$featureSurveyVersion from status survey id $surveyStatusId " +
                                "and version $surveyStatusVersion"
                    )

                    // Example: the feature holds survey A at version 2 and the status reports A at
                    // version 3. The ids match but the versions differ, so survey A is fetched
                    // again using the status id.
                    if (surveyStatusId != surveyId.element || featureSurveyVersion != surveyStatusVersion) {
                        val newSurvey = BrDataManager().surveyQuestionnaires(surveyStatusId, tripId)
                        // If the refetch returns null, the old survey and id stay in use and no
                        // message is shown.
                        if (newSurvey != null) {
                            Log.i(page, tag, "New Survey Found from trip status. " +
                                    "Updating to $surveyStatusId from ${surveyId.element}.")

                            survey.element = newSurvey
                            surveyId.element = surveyStatusId
                            // Writes the new id into the shared Ref and the feature button, then
                            // saves the button so later launches start from the replacement.
                            tripAppFeature.surveyId = surveyId.element
                            FeatureRepository(page).updateFeatureButtonData(tripAppFeature)
                        }
                    }
                }
            }

            Log.i(page, tag, "Survey Found. Checking if completed ${survey.element}")
            // A completed survey only shows an alert. The title and message come from the survey,
            // or from string resources when those are null.
            if (survey.element!!.isCompleted) {
                page.runOnUiThread {
                    page.setButtonClicked(false)
                    page.showLoadingMain(false)
                    val title = survey.element!!.title
                        ?: page.getString(R.string.dialog_surveycompleted_title)

                    val message = survey.element!!.completedMessage
                        ?: page.getString(R.string.dialog_surveycompleted_message)
                    Log.d(
                        page,
                        "SurveyMessage",
                        "Completed Message from api ${survey.element!!.completedMessage}"
                    )
                    page.showAlert(title, message)
                }
            } else {
                Log.i(page, tag, "Survey is not yet completed. Check status from remote")
                // The callback gets the same Ref, so it navigates with any id updated above.
                page.brApiHelper.getSurveyStatus(
                    surveyId.element!!,
                    tripId,
                    SurveyStatusCallback(page, tag, surveyId)
                )

            }

        }

    }
}
