/*
 * Passes only the TripUpdateSyncStatus from a result-and-error pair to the wrapped callback,
 * ignoring the error and passing null for a null pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TripUpdateSyncStatus

internal class TripUpdateSyncStatusCallback(private val callback : (TripUpdateSyncStatus?) -> Unit) :
    (Pair<TripUpdateSyncStatus?, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<TripUpdateSyncStatus?, ErrorResponse?>?) {
        callback(p1?.first)
    }
}
