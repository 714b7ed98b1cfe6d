/*
 * Unwraps a TripActivity result pair and passes only its list to the wrapped callback. The error
 * half is dropped, and a null result passes null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TripActivity

internal class PoiActivitiesCallback(private val callback: (List<TripActivity>?) -> Unit)
    : (Pair<List<TripActivity>, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<List<TripActivity>, ErrorResponse>?) {
        callback(result?.first)
    }
}
