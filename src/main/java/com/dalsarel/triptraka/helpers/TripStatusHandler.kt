/*
 * Passes the trip status from a result pair to the callback, or null without a pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TripStatus

internal class TripStatusHandler(
    private val callback: (TripStatus?) -> Unit
): (Pair<TripStatus, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<TripStatus, ErrorResponse>?) {
        callback(pair?.first)
    }

}
