/*
 * Forwards the whole pair unchanged, so the callback sees both the trip and the error.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Trip

internal class TripHandler(
    private val callback: (
        Pair<Trip?, ErrorResponse>?
    ) -> Unit
): (Pair<Trip?, ErrorResponse>?) -> Unit {

    override fun invoke(pair: Pair<Trip?, ErrorResponse>?) {
        callback(pair)
    }
}
