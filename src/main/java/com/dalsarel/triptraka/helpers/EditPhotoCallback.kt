/*
 * Records the outcome of a photo edit request on the local trip update and resumes the waiting
 * coroutine with the raw result. On both paths the photo is written back through the trip
 * repository.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class EditPhotoCallback(
    private val tripUpdate: TripUpdate,
    private val cont: CancellableContinuation<Any?>
) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        data?.let {

            tripUpdate.apply {
                // The status is stored as the enum ordinal, so reordering SyncStatus changes the
                // stored values.
                syncStatus = TripUpdate.SyncStatus.DONE.ordinal
            }
            TripRepository(MainApplication.appContext()).updatePhoto(tripUpdate)
        } ?: run {
            tripUpdate.apply {
                syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
            }
            TripRepository(MainApplication.appContext()).updatePhoto(tripUpdate)
        }

        if (cont.isActive) cont.resume(data)
    }
}
