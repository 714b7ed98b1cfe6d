/*
 * Orders trip updates ascending, by date taken or by date added as the sortedByDate preference
 * chooses; the preference is read again on each comparison.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.TripUpdate

class TripUpdateDateComparator(private val dataManager: DataManager) : Comparator<TripUpdate> {
    override fun compare(tripUpdate: TripUpdate, tripUpdate2: TripUpdate): Int {
        val preferences = Preferences(dataManager.context)
        return if (preferences.sortedByDate) {
            tripUpdate.dateTaken.compareTo(tripUpdate2.dateTaken)
        } else {
            tripUpdate.dateAdded.compareTo(tripUpdate2.dateAdded)
        }
    }
}
