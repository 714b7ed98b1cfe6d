/*
 * Passes the trip list from a result pair to the callback, or null without a pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Trip

internal class TripsHandler(
    private val callback: (List<Trip>?) -> Unit
) : (Pair<List<Trip>, ErrorResponse>?) -> Unit {

    override fun invoke(pair: Pair<List<Trip>, ErrorResponse>?) {
        callback(pair?.first)
    }

}
