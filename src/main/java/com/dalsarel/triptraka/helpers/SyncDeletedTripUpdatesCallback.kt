/*
 * Deletes one trip's locally stored updates whose ids the server reports as deleted.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.TripRepository

internal class SyncDeletedTripUpdatesCallback(
    private val manager: DataManager,
    private val tripId: String
) : (List<Int>?) -> Unit {
    override fun invoke(deletedTripupdates: List<Int>?) {
        if (!deletedTripupdates.isNullOrEmpty()) {
            Log.d(manager.context, "TripupdateDeleted", "Received tripupdated deleted $deletedTripupdates")
            // Only this trip's photos are checked, so ids that belong to other trips are ignored.
            // A matched row's id came from the list, so it is not null when passed on.
            TripRepository(manager.context).findAllPhotos(tripId).filter { t -> deletedTripupdates.contains(t.id) }.forEach {
                TripRepository(manager.context).deletePhoto(it.id!!)
                Log.d(manager.context, "TripupdateDeleted", "Deleted tripupdate ${it.id}")
            }
        }
        else{
            Log.d(manager.context, "TripupdateDeleted", "Received Tripupdate deleted is empty")
        }
    }
}
