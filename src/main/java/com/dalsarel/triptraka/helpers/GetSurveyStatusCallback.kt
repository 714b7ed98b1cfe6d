/*
 * Passes the survey-status result pair to the wrapped callback unchanged, so the callback still
 * receives the ErrorResponse half, or null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SurveyStatusResponse

internal class GetSurveyStatusCallback(private val callback: (Pair<SurveyStatusResponse, ErrorResponse>?) -> Unit)
    : (Pair<SurveyStatusResponse, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<SurveyStatusResponse, ErrorResponse>?) {
        callback(result)
    }
}
