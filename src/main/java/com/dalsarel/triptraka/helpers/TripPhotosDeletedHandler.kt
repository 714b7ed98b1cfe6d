/*
 * Passes the integer list from a result pair to the callback, or null without a pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class TripPhotosDeletedHandler(
    private val callback: (List<Int>?) -> Unit
): (Pair<List<Int>, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<List<Int>, ErrorResponse>?) {
        callback(pair?.first)
    }
}
