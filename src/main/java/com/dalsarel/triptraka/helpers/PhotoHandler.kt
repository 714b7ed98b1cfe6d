/*
 * Passes a single trip update from a result pair to the callback, or null without a pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TripUpdate

internal class PhotoHandler(
    private val callback: (TripUpdate?) -> Unit
): (Pair<TripUpdate, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<TripUpdate, ErrorResponse>?) {
        callback(pair?.first)
    }

}
