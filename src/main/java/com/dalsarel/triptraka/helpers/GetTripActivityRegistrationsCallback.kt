/*
 * Unwraps an activity-registrations result pair and passes only its list, or null, to the wrapped
 * callback. The error half is dropped.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ActivityRegistrationsResponse
import com.dalsarel.triptraka.models.ErrorResponse

internal class GetTripActivityRegistrationsCallback(private val callback: (List<ActivityRegistrationsResponse>?) -> Unit)
    : (Pair<List<ActivityRegistrationsResponse>, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<List<ActivityRegistrationsResponse>, ErrorResponse>?) {
        callback(result?.first)
    }
}
