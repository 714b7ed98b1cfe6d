package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.TripActivity

class SelectActivityPage : BrBaseRecyclerActivity(), OnActivitySelectionResponseListener,
    OnPacingResponseListener {

    private var tripActivities: List<TripActivity>? = null

    /* Counts how often the given guest is already booked on selected activities of the given type,
       other than the given activity, and logs the result. The count starts at 1. */
    fun getLimitSelected(
        type: String,
        activityId: String,
        guestIds: String
    ): Int {
        // Filter tripActivities by the given type
        val filteredOptionList = tripActivities!!.filter { it.type!! == type }

        // Initialize counter variable
        var count = 1

        if (filteredOptionList.isNotEmpty()) {
            // Every item in arrayList must be ActivityData, or the cast throws.
            for (arrayData in arrayList) {
                if ((arrayData as ActivityData).selectedActivities.isNotEmpty()) {
                    val selectedActivities = arrayData.selectedActivities
                    selectedActivities.forEach { selectedActivity ->
                        val tripActivity = filteredOptionList.firstOrNull {
                            // A selection matches only when id, poiId and date all agree, so the
                            // same activity on another date is a separate match.
                            it.id!! == selectedActivity.id && it.poiId!! == selectedActivity.poiId && it.date == selectedActivity.date
                        }
                        // Selections of activityId itself are skipped, so it never counts against
                        // its own limit.
                        if (tripActivity != null && selectedActivity.guestIds.isNotEmpty() && tripActivity.id != activityId) {
                            selectedActivity.guestIds.forEach { guestId ->
                                if (guestIds == guestId) {
                                    count++
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d(
            this, "LIMITRESULT", "$count"
        )
        // Because count starts at 1, a guest with no other bookings gives 1, and two other
        // matching bookings give 3.
        return count
    }

}
