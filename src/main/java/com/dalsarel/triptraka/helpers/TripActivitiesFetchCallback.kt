/*
 * Completes a suspended activities fetch. Downloaded activities are tagged with the trip id and
 * stored. The stored activities for that trip, poi and day are then reloaded into the shared
 * reference, and the coroutine resumes with them.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.TripActivity
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class TripActivitiesFetchCallback(private val tripId: String, private val manager: BrDataManager, private val activities: Ref.ObjectRef<ArrayList<TripActivity>>, private val poiId: String, private val day: Int, private val cont: CancellableContinuation<List<TripActivity>>) : Function1<List<TripActivity>?, Unit> {
    override fun invoke(tripActivities: List<TripActivity>?) {
        if (tripActivities != null) {
            for (activity in tripActivities) {
                activity.tripId = tripId
                BrTripRepository(manager.context).storeTripActivity(activity)
            }
            activities.element = BrTripRepository(manager.context).findAllActivities(tripId, poiId, day)
        }
        // On a null download the reference keeps whatever the caller put there. The isActive check
        // skips resuming a cancelled continuation.
        if (cont.isActive) {
            cont.resume(activities.element)
        }
    }
}
