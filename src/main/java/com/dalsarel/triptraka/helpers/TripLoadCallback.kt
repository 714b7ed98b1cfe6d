/*
 * Callback for a fetched trip list. On a background coroutine it stores each trip, newest start
 * date first, loads that trip's data through DataManager and reports percentage progress. It then
 * resumes the waiting caller with all trips read back from BrTripRepository. The caller gets null
 * instead when the list was null or a trip's data load failed. The read-back list is also left in
 * the shared result ref.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.interfaces.ProgressListener
import com.dalsarel.triptraka.models.Trip
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class TripLoadCallback(
    private val cont: CancellableContinuation<List<Trip>?>,
    private val dataManager: DataManager,
    private val progressListener: ProgressListener?,
    private val result: Ref.ObjectRef<List<Trip>>
) : (List<Trip>?) -> Unit {
    override fun invoke(list: List<Trip>?) {
        if (list != null) {
            var recursiveError = false
            // Descending by startDate, so the most recently started trips are processed first and
            // fall within the three-trip limit for ended trips.
            val sortedTripList = list.sortedByDescending { it.startDate }
            GlobalScope.launch {
                var processedTripCounter = 0
                val totalTrip = list.size
                for (trip in sortedTripList) {
                    Log.d(dataManager.context, "TRIPLOAD", "Loading ${trip.id}")
                    trip.isLoadCompleted = false
                    BrTripRepository(dataManager.context).store(trip)
                    if (trip.daysEndDifference < 0) {
                        // Ended trips only get their data while fewer than three trips have been processed
                        if (processedTripCounter < 3) {
                            if (!dataManager.loadTripRequiredData(trip)) {
                                recursiveError = true
                                // Stops at the first failed load, and the trips after it are
                                // neither stored nor loaded. The caller then receives null.
                                break
                            }
                        }
                    } else {
                        if (!dataManager.loadTripRequiredData(trip)) {
                            recursiveError = true
                            break
                        }
                    }
                    // Progress is the share of trips processed, e.g. 3 of 8 trips gives 37.5,
                    // which rounds to 38.
                    processedTripCounter++
                    progressListener?.onProgress((processedTripCounter.toDouble() / totalTrip * 100).roundToInt())
                }
                result.element = BrTripRepository(dataManager.context).findAll()
                if (cont.isActive) {
                    if (recursiveError) {
                        Log.d(dataManager.context, "TRIPLOAD", "EncounteredError")
                        cont.resume(null)
                    } else {
                        Log.d(dataManager.context, "TRIPLOAD", "NoEncounteredError")
                        cont.resume(result.element)
                    }

                }
            }
        } else {
            if (cont.isActive) {
                cont.resume(null)
            }
        }
    }
}
