package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.AddCruiseResponse
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Trip
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

suspend fun DataManager.completeAddTrip(
    pair: Pair<AddCruiseResponse?, ErrorResponse?>?,
    tripId: String,
    cont: CancellableContinuation<Trip?>
) {
    // A null pair or null first element resumes with null. A response without a trip resumes
    // with null.
    val response: Trip? = pair?.first?.let {
        val trip = it.trip ?: return@let null
        TripRepository(context).store(trip)
        // A map with null pois stores none. Each poi is stored under the given tripId.
        trip.map?.let { map ->
            map.pois?.forEach { poi ->
                BrTripRepository(context).storePoi(poi, tripId)
            }
        }
        // After the pois are stored: on an empty table it fetches and stores them a second time.
        loadTripRequiredData(trip)
        trip
    }
    if (cont.isActive) cont.resume(response)

}
