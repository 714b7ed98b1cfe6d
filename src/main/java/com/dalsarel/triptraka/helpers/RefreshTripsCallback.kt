/*
 * Compares a fetched trip list with the previously held one by id, clears the active trip id if
 * that trip vanished, and passes the results to manager.refreshTripsLambda on a new coroutine. The
 * lists and the active trip travel in shared Ref.ObjectRef holders, so changes made to them are
 * visible to anyone else holding the same refs.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.Trip
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class RefreshTripsCallback(
    private val oldTrips: Ref.ObjectRef<List<Trip>>,
    private val tripActive: Ref.ObjectRef<String?>,
    private val manager: DataManager,
    private val cont: CancellableContinuation<List<Trip>?>
) : (List<Trip>?) -> Unit {
    override fun invoke(trips: List<Trip>?) {
        if(trips != null){
            val tripDifference = Ref.ObjectRef<List<Trip>>()
            tripDifference.element = mutableListOf()
            val newList = Ref.ObjectRef<List<Trip>>()
            newList.element = mutableListOf()
            // With no previous trips, both lists stay empty, so refreshTripsLambda gets no deletions
            // and no new trips.
            oldTrips.element?.let { old ->
                if(!old.isNullOrEmpty()){
                    val oldTripIds = old.map { it.id }
                    val newTripIds = trips.map { it.id }
                    // Matching is by id membership, not position: old ids [a,b,c] and fetched ids
                    // [b,c,d] give a difference of [a] and a new list of [d].
                    tripDifference.element = old.filterNot { newTripIds.contains(it.id) }
                    newList.element = trips.filterNot { oldTripIds.contains(it.id) }
                    val deletedTrips = tripDifference.element.map { it.id }
                    // The active id is cleared only when it names a deleted trip, so an active id
                    // of a with a difference of [a] becomes null.
                    if(!tripActive.element.isNullOrEmpty()){
                        if(deletedTrips.contains(tripActive.element)){
                            Log.d(manager.context, "Trip", "Trip ${tripActive.element} is active. Setting to null value")
                            tripActive.element = null
                        }
                    }
                    Log.d(manager.context, "TripDifference", "${tripDifference.element}")
                    Log.d(manager.context, "TripNewList", "${newList.element}")
                }
            }
            GlobalScope.launch {
                manager.refreshTripsLambda(
                    newList = newList,
                    difference = tripDifference,
                    list = oldTrips,
                    tripActive = tripActive,
                    cont = cont
                )
            }
        }
        else{
            // A null list leaves the old trips untouched, and the continuation resumes with them;
            // the isActive check skips a continuation that was cancelled or already resumed.
            if (cont.isActive) {
                cont.resume(oldTrips.element)
            }
        }
    }
}
