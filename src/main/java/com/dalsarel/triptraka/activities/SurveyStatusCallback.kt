/*
 * Acts on the remote survey status. A null result is logged as no connection and the survey is
 * opened directly. A completed status that has a non-empty message shows that message, and any
 * other status opens the survey. A pair with no status shows the error, if there is one, and
 * resets the loader and button. The survey id is read from the shared Ref when navigating.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SurveyStatusResponse
import kotlin.jvm.internal.Ref

class SurveyStatusCallback(
    private val page: BrMainPage,
    private val tag: String,
    private val surveyId: Ref.ObjectRef<String?>
) : (Pair<SurveyStatusResponse?, ErrorResponse?>?) -> Unit {

    override fun invoke(result: Pair<SurveyStatusResponse?, ErrorResponse?>?) {
        // A pair of nulls stands in for a null result, so status and value can always be read by
        // destructuring.
        val (status, value) = result ?: Pair<SurveyStatusResponse?, ErrorResponse?>(null, null)

        Log.i(page, tag, "Survey status response $result")
        page.runOnUiThread { page.showLoadingMain(false) }

        if (result == null) {
            Log.i(page, tag, "No internet connection. Opening Survey")
            page.runOnUiThread {
                page.showLoadingMain(false)
                page.brNavHelper.gotoGuestSurvey(surveyId.element!!, page.preferences.tripActiveId!!)
            }

        } else if (status != null) {
            val statusCompleted = status.completed!!
            var statusMessage: String? = null
            var statusTitle = ""

            val message = status.completedMessage
            if (message != null) {
                statusMessage = message.message
                statusTitle = message.title ?: ""

            }
            // Completion alone is not enough. For example, completed = true with a null or empty
            // message falls through and opens the survey again.
            if (statusCompleted && !statusMessage.isNullOrEmpty()) {
                Log.i(page, tag, "Survey is completed with message $statusMessage")
                page.runOnUiThread {

                    page.setButtonClicked(false)
                    page.showAlert(statusTitle, statusMessage!!)

                }

            } else {
                Log.i(page, tag, "Survey is not completed. Please complete")
                page.runOnUiThread {
                    page.brNavHelper.gotoGuestSurvey(
                        surveyId.element!!,
                        page.preferences.tripActiveId!!
                    )
                }
            }
        } else {
            // If both halves are null, no alert appears, but the loader and button are still reset
            // below.
            if (value != null) {
                Log.i(page, tag, "Error fetching survey from api ${value.message}")
                page.runOnUiThread {
                    page.showAlert(
                        page.getString(R.string.dialog_error_title),
                        value.message
                    )
                }
            }
            page.runOnUiThread { page.showLoadingMain(false); page.setButtonClicked(false);  }
        }
    }

}
