/*
 * Handles a save-trip response: a returned trip replaces the shared trip ref, is stored locally,
 * and has its required data loaded before the continuation resumes.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Trip
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal suspend fun saveTripResult(
    result: Pair<Trip?, ErrorResponse?>?,
    manager: DataManager,
    trip: Ref.ObjectRef<Trip?>,
    cont: CancellableContinuation<Trip?>
) {
    if(result != null && result.first != null){
        Log.d(manager.context, "TRIPSAVE", "${result.first}")
        trip.element = result.first as Trip
        TripRepository(manager.context).store(trip = result.first as Trip)
        manager.loadTripRequiredData(result.first as Trip)
    }
    // A null result or a missing trip skips all of that, so the continuation resumes with whatever
    // trip the ref already held.
    if (cont.isActive) {
        cont.resume(trip.element)
    }
}
