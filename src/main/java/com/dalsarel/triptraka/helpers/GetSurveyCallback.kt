/*
 * Passes the survey result pair to the wrapped callback unchanged, so the callback still sees the
 * ErrorResponse half, or null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SurveyResponse

internal class GetSurveyCallback(private val callback: (Pair<SurveyResponse, ErrorResponse>?) -> Unit)
    : (Pair<SurveyResponse, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<SurveyResponse, ErrorResponse>?) {
        callback(result)
    }
}
