/*
 * Loads a trip's points of interest, trip updates, any landscape and portrait postcard templates,
 * then its initial trip updates, and reports the outcome through the continuation. Each checked
 * step that fails resumes false and returns at once. Only when all pass is the trip marked
 * load-complete, saved, and true resumed.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.Trip
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal suspend fun DataManager.loadTripRequiredDataLambda(trip: Trip, tripId:String, cont: CancellableContinuation<Boolean>) {
    Log.i(context, tag, "Load POI of ${trip.id}")
    if (pois(tripId) == null) {
        Log.i(context, tag, "Failed to load pois of ${trip.id}")
        cont.resume(false)
        return
    }

    Log.i(context, "Api", "Load TRIPUPDATES of ${trip.id}")
    // Its result is not checked, so this call never stops the load.
    tripupdates(tripId)

    Log.i(context, "Api", "Load Email Templates of ${trip.id}")
    trip.postcardHtmlLandscapeId?.let {
        if (emailTemplate(it) == null) {
            Log.i(context, tag, "Failed to load email template of ${trip.id}")
            cont.resume(false)
            return
        }
    }
    trip.postcardHtmlPortraitId?.let {
        if (emailTemplate(it) == null) {
            Log.i(context, tag, "Failed to load email template of ${trip.id}")
            cont.resume(false)
            return
        }
    }


    Log.i(context, "Api", "Load Tripupdates of ${trip.id}")
    val tripupdatesLoaded = loadInitialTripupdates(tripId)
    // Only an explicit false fails here; a null result lets loading go on.
    if (tripupdatesLoaded == false) {
        Log.i(context, tag, "Failed to load tripupdates of ${trip.id}")
        cont.resume(false)
        return
    }

    trip.isLoadCompleted = true
    val repository = BrTripRepository(context)
    repository.updateTrip(trip)
    Log.i(context, "Api", "Loaded all data of ${trip.id}")
    cont.resume(true)
}
