/*
 * Decides after a trip status check whether the local trip is stale, then completes the waiting
 * coroutine with the flag in result. A null status sets false. If the lastModifiedDate calls for
 * an update, it downloads the trip, replaces its record and points of interest, starts an activity
 * sync and then resumes. Otherwise it resumes with the value result already held.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripStatus
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class TripStatusCallback(private val ctx: Context, private val tripId: String, private val trip: Trip, private val isBackground: Boolean, private val result: Ref.BooleanRef, private val cont: CancellableContinuation<Boolean>, private val manager: BrDataManager) : Function1<TripStatus?, Unit> {
    override fun invoke(tripStatus: TripStatus?) {
        if (tripStatus != null) {
            val dateNow = Utils.getDateNow()
            // The check time is saved before the comparison, so it is recorded even when no
            // download follows.
            TripRepository(ctx).updateLastCheckTrip(dateNow, tripId)
            Log.i(ctx, BrBaseActivity.LOG_TAG, "Trip $tripId needs to be updated. Last Modified Date: ${tripStatus.lastModifiedDate} Current Modified Date: ${trip.lastModified}")
            val lastModifiedDate: String? = tripStatus.lastModifiedDate
            if (lastModifiedDate != null && trip.needsLocalUpdate(lastModifiedDate)) {
                Log.i(ctx, BrBaseActivity.LOG_TAG, "Trip $tripId needs to be updated. Last Modified Date: ${tripStatus.lastModifiedDate} Current Modified Date: ${trip.lastModified}")
                // The continuation is resumed from the trip download callback
                ApiHelper(ctx).getTrip(tripId, isBackground) { pair ->
                    if (pair != null && pair.first != null) {
                        val details = pair.first!!
                        TripRepository(ctx).updateTrip(details)
                        // Old points of interest are deleted before the downloaded ones are
                        // stored, so only the new set remains.
                        TripRepository(ctx).deleteTripPOI(tripId)
                        for (poi in details.map!!.pois!!) {
                            BrTripRepository(ctx).storePoi(poi, tripId)
                        }
                        manager.syncTripActivities(tripId, isBackground)
                        Log.i(ctx, BrBaseActivity.LOG_TAG, "Trip $tripId has been updated")
                    } else {
                        // A failed or empty download reports false, but the saved last-check time
                        // stays.
                        result.element = false
                    }
                    if (cont.isActive) {
                        cont.resume(result.element)
                    }
                }
                // Returning here keeps the resume below from completing the coroutine before the
                // download callback runs.
                return
            }
        } else {
            result.element = false
        }
        if (cont.isActive) {
            cont.resume(result.element)
        }
    }
}
