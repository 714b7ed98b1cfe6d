/*
 * Hands the SurveySubmitResponse, or null for a null pair, to the callback; an ErrorResponse in
 * the pair is not passed on.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SurveySubmitResponse

internal class SubmitSurveyCallback(private val callback: ((data: SurveySubmitResponse?) -> Unit)) :
    ((Pair<SurveySubmitResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<SurveySubmitResponse, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
