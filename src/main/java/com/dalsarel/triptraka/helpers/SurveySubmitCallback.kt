/*
 * Handles the server's reply to a survey submission. A success flag of true records the submission
 * on the survey's trip, marks the survey submitted and saves it through the questionnaire
 * repository. A false flag only logs. A null response or a null flag does nothing after the first
 * log line.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrQuestionnaireRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.SurveyResponse
import com.dalsarel.triptraka.models.SurveySubmitRequest
import com.dalsarel.triptraka.models.SurveySubmitResponse
import kotlin.jvm.internal.Ref

class SurveySubmitCallback (
    private val manager: BrDataManager,
    private val surveySubmitRequest: Ref.ObjectRef<SurveySubmitRequest?>,
    private val survey: SurveyResponse
) :
    (SurveySubmitResponse?) -> Unit {
    override fun invoke(response: SurveySubmitResponse?) {
        Log.d(manager.context, "SubmitSurvey", "Survey Submitted ${surveySubmitRequest.element}")
        response?.success?.let {
            if (it) {
                // If the trip is not found, recording is skipped, but the survey is still marked
                // submitted and saved.
                val trip = TripRepository(manager.context).find(survey.tripId!!).get()
                trip?.let {
                    survey.recordSubmitted(it)
                }
                Log.i(manager.context, "SubmitSurvey", "Survey Submitted")
                survey.isSubmitted = true
                val repository = BrQuestionnaireRepository(manager.context)
                repository.updateSurvey(survey)
            } else {
                Log.i(manager.context, "SubmitSurvey", "Survey not submitted")
            }
        }
    }
    }
