/*
 * Completion callback for a photo load. On a true result it reads the trip's photos from
 * TripRepository, appends them to the caller's list, optionally sorts them with
 * TripUpdateDateComparator, and resumes the suspended caller with that list.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class PhotosLoadCallback(
    private val list: Ref.ObjectRef<List<TripUpdate>>,
    private val dataManager: DataManager,
    private val tripId: String,
    private val arrayList: ArrayList<TripUpdate>,
    private val sort: Boolean,
    private val cont: CancellableContinuation<ArrayList<TripUpdate>?>
) : (Boolean) -> Unit {
    /**
     * When res is false the continuation is resumed with null.
     */
    override fun invoke(res : Boolean) {
        if (res) {
            list.element = TripRepository(dataManager.context).findAllPhotos(tripId)
            // Appended rather than replaced, so entries already in arrayList stay and are sorted
            // along with the new ones.
            arrayList.addAll(list.element!!.toMutableList())
            if (sort) {
                arrayList.sortWith(TripUpdateDateComparator(dataManager))
            }
            // A continuation may be resumed only once, so this check skips one that is cancelled
            // or already done.
            if (cont.isActive) {
                cont.resume(arrayList)
            }
        } else if (cont.isActive) {
            cont.resume(null)
        }
    }
}
