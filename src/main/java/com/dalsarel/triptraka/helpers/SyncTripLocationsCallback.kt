/*
 * Stores a synced JSON object of trip locations in BrPreferences and announces it with a local
 * broadcast.
 */
package com.dalsarel.triptraka.helpers

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalsarel.triptraka.models.ErrorResponse
import org.json.JSONObject

internal class SyncTripLocationsCallback(
    private val manager: DataManager,
    private val tripId: String
) : (JSONObject?, ErrorResponse?) -> Unit{
    override fun invoke(locations: JSONObject?, error: ErrorResponse?) {
        // When locations is null, nothing is logged, stored or broadcast, and the error argument
        // is never read.
        locations?.let {
            Log.i(manager.context, manager.tag, "Synced trip locations $tripId")
            BrPreferences(manager.context).storeTripLocations(tripId, locations)
            val intent =  Intent("broadcast.locations.service")
            intent.putExtra("locations_updated", true)
            LocalBroadcastManager.getInstance(manager.context).sendBroadcast(intent)
        }
    }
}
