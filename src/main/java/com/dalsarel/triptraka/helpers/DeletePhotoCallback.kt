/*
 * Resumes a waiting coroutine after a photo delete request, and removes the local photo only when
 * a non-null response arrives.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class DeletePhotoCallback(
    private val tripUpdate: TripUpdate,
    private val cont: CancellableContinuation<Any?>
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        response?.let {

            // tripUpdate.id must be non-null here, or the !! throws before the continuation is
            // resumed.
            TripRepository(MainApplication.appContext()).deletePhoto(tripUpdate.id!!)
        }

        if (cont.isActive) cont.resume(response)
    }
}
