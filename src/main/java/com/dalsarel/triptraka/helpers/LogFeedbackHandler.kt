/*
 * Passes the success result from a result pair to the callback; here the error half may itself be
 * null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SuccessResult

internal class LogFeedbackHandler(
    private val callback: (SuccessResult?) -> Unit
): (Pair<SuccessResult, ErrorResponse?>?) -> Unit {
    override fun invoke(pair: Pair<SuccessResult, ErrorResponse?>?) {
        callback(pair?.first)
    }
}
