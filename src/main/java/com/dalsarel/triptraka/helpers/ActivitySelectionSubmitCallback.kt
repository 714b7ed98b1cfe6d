/*
 * Handles the reply to an activity-selection submission for one trip. A successful reply logs a
 * custom event on the stored trip, logs success and removes the saved submit request from
 * preferences. An unsuccessful reply only logs. A null reply, or a pair carrying only an error,
 * does nothing.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.ActivitySelectionSubmitResponse
import com.dalsarel.triptraka.models.ErrorResponse

class ActivitySelectionSubmitCallback(
    private val manager: BrDataManager,
    private val tripId: String,
    private val preferences: BrPreferences
) : (Pair<ActivitySelectionSubmitResponse?, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<ActivitySelectionSubmitResponse?, ErrorResponse?>?) {
        p1?.let {
            it.first?.let {
                if (it.success!!) {
                    BrTripRepository(manager.context).find(tripId).get()?.let {
                        it.logCustomEvent("select_activities_submitted")
                    }
                    Log.i(
                        manager.context,
                        "ActivitySelection",
                        "Successfully submitted activity selection for trip $tripId"
                    )
                    // The pending request is cleared only after a confirmed success, so a failed
                    // submission stays stored in preferences.
                    preferences.deleteActivitySubmitRequest(tripId)
                } else {
                    Log.i(manager.context, "ActivitySelection", "Failed submitting activity selection for trip $tripId")
                }
            }
        }
    }
}
