/*
 * Reconciles stored trips with a freshly fetched list. Unknown trips are stored and their data
 * loaded, known ones are unhidden, and trips in the difference list are hidden. It then reloads
 * all stored trips into the shared reference, sorts them, picks an active trip if none is set,
 * records the refresh time, and resumes the caller with the sorted list.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.Trip
import java.util.Collections
import java.util.Comparator
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

internal suspend fun DataManager.refreshTripsLambda(newList: Ref.ObjectRef<List<Trip>>, difference: Ref.ObjectRef<List<Trip>>, list: Ref.ObjectRef<List<Trip>>, tripActive: Ref.ObjectRef<String?>, cont: CancellableContinuation<List<Trip>>) {
    newList.element.forEach {
        val repository = TripRepository(context)
        // A trip with a null id throws here, aborting the whole refresh.
        val trip = repository.find(it.id!!).get()
        if (trip == null) {
            // new trip has been added!
            Log.d(context, "Trip", "Adding new trip ${it.id}")
            val repository = BrTripRepository(context)
            repository.store(it)
            loadTripRequiredData(it)
        } else {
            // previous trip is back again
            Log.d(context, "Trip", "Hiding trip ${trip.id} to false")
            trip.isHidden = false
            val repository = BrTripRepository(context)
            repository.updateTrip(trip)
        }
    }

    difference.element.forEach {
        // trip has been retracted as offered
        Log.d(context, "Trip", "Hiding trip ${it.id} to true")
        it.isHidden = true
        val repository = BrTripRepository(context)
        repository.updateTrip(it)
    }

    // Reloaded after the writes above so the result reflects the new trips and hidden-state
    // changes.
    list.element = BrTripRepository(context).findAll()

    // Sorts by daysStartDifference descending: values 5, -2, 10 come out as 10, 5, -2, so the
    // first element has the largest.
    Collections.sort(
        list.element,
        Comparator<Trip> { trip1, trip2 ->
            trip2.daysStartDifference.compareTo(
                trip1.daysStartDifference
            )
        })

    // set tripActiveId if none
    if (tripActive.element == null) {
        if (list.element != null && list.element.isNotEmpty()) {
            tripActive.element = list.element.first().id
            Log.d(context, "Trip", "Tripactive ${tripActive.element} set to latest trip")
        }
        // Saved even when the list was empty, in which case the stored active id stays null.
        val preferences = Preferences(context)
        preferences.tripActiveId = tripActive.element
    }
    val preferences = Preferences(context)
    preferences.lastCheckTripRefreshCalled = Utils.getDateNow()

    if (cont.isActive) {
        cont.resume(list.element)
    }
}
