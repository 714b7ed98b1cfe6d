/*
 * Stores a synced trip location in BrPreferences and sends a local broadcast with the outcome.
 */
package com.dalsarel.triptraka.helpers

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.model.LatLng

internal class SyncTripLocationCallback(
    private val manager: DataManager,
    private val tripId: String
) : (LatLng?) -> Unit {
    override fun invoke(location: LatLng?) {
        if (location != null) {
            Log.i(
                manager.context,
                manager.tag,
                "Synced trip location $tripId"
            )
            BrPreferences(manager.context).storeTripLocation(tripId, location)
        } else {
            Log.i(manager.context, manager.tag, "Failed to sync trip location $tripId")
        }
        // The broadcast goes out on both success and failure, and location_updated tells receivers
        // which one happened.
        val intent =  Intent("broadcast.location.service")
        intent.putExtra("location_updated", location != null)
        LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent)
    }
}
