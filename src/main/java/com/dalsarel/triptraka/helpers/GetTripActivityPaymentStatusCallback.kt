/*
 * Unwraps an activity-selections payment status from the result pair and passes it, or null, to
 * the wrapped callback. The error half is dropped.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ActivitySelectionsPaymentStatus
import com.dalsarel.triptraka.models.ErrorResponse

internal class GetTripActivityPaymentStatusCallback(private val callback: (ActivitySelectionsPaymentStatus?) -> Unit)
    : (Pair<ActivitySelectionsPaymentStatus, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<ActivitySelectionsPaymentStatus, ErrorResponse>?) {
        callback(result?.first)
    }
}
