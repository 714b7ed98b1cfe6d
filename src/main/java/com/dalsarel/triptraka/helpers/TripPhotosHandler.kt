/*
 * Passes the list of trip updates from a result pair to the callback, or null without a pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TripUpdate

internal class TripPhotosHandler(
    private val callback: (List<TripUpdate>?) -> Unit
): (Pair<List<TripUpdate>, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<List<TripUpdate>, ErrorResponse>?) {
        callback(pair?.first)
    }
}
