/*
 * Adapts a callback that receives a result-and-error pair into one that gets only the
 * SuccessResult; a null pair or a missing result arrives as null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SuccessResult

internal class SendFeedbackCallback(private val callback: (SuccessResult?) -> Unit) :
    (Pair<SuccessResult?, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<SuccessResult?, ErrorResponse?>?) {
        callback(p1?.first)
    }
}
