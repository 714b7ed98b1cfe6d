/*
 * Orders trips by daysStartDifference, largest first, because the arguments are compared in
 * reverse.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.Trip

object TripDaysStartComparator : Comparator<Trip> {
    override fun compare(trip: Trip, trip2: Trip): Int {
        return trip2.daysStartDifference.compareTo(trip.daysStartDifference)
    }
}
