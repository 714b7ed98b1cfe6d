/*
 * Reconciles one trip's stored updates with the list received from the server. Unknown ids are
 * stored, known ones get their message, visibility and short message refreshed, and stored ones
 * absent from the list are deleted. The callback reports true after this and false when no list
 * arrived.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate

internal class SyncTripUpdatesCallback(
    private val manager: DataManager,
    private val tripId: String,
    private val callback: (Boolean) -> Unit
) : (List<TripUpdate>?) -> Unit{
    override fun invoke(tripupdates: List<TripUpdate>?) {
        if (tripupdates != null) {
            tripupdates.forEach { tu ->
                val photo = TripRepository(manager.context).findPhoto(id = tu.id!!, tripId = tripId)
                if(photo == null){
                    Log.d(manager.context, manager.tag, "Storing tripupdate id: ${tu.id}")
                    TripRepository(manager.context).storePhoto(tripUpdate = tu, tripId = tripId)
                }else{
                    photo.apply {
                        this.message = tu.message
                        this.visible = tu.visible
                        this.shortMessage = tu.shortMessage
                    }
                    TripRepository(manager.context).updatePhoto(photo)
                }
            }
            // The stored rows are read after the loop, so every received id now appears at least
            // twice. For example, stored [1,2,3] plus received [2,3] leaves only id 1 with a
            // single entry, so only 1 is deleted.
            val storedAndReceived = TripRepository(manager.context).findAllPhotos(tripId) + tripupdates
            // Updates whose id occurs only once are stored locally but no longer sent by the server
            val removedUpdates = storedAndReceived
                .groupBy { it.id }
                .filter { it.value.size == 1 }
                .flatMap { it.value }
            removedUpdates.forEach { removed -> removed.id?.let { photoId -> TripRepository(manager.context).deletePhoto(photoId) } }
            callback(true)
        }
        else{
            callback(false)
        }
    }
}
