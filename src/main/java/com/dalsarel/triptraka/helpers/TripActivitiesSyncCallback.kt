/*
 * Replaces a trip's stored daily activities with a downloaded list and tags each with the trip id;
 * a null list leaves stored data untouched.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.TripActivity

internal class TripActivitiesSyncCallback(private val manager: BrDataManager, private val tripId: String) : Function1<List<TripActivity>?, Unit> {
    override fun invoke(tripActivities: List<TripActivity>?) {
        if (tripActivities != null) {
            // Because deletion comes before storing, an empty list clears the trip's activities.
            BrTripRepository(manager.context).deleteDailyActivity(tripId)
            for (activity in tripActivities) {
                activity.tripId = tripId
                BrTripRepository(manager.context).storeTripActivity(activity)
            }
        }
    }
}
