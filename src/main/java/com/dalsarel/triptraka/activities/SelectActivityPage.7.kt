package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.TripActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelectActivityPage: BrBaseRecyclerActivity(), OnActivitySelectionResponseListener, OnPacingResponseListener {
    internal var hasEdit = false
    private var booking: BookingData? = null
    private var isPostTrip = false

    // Handles a guest being selected or deselected on an activity: checks the cutoff and the
    // tour rules, asks the needed dialogs, and updates the selected activities and the
    // neighbouring rows of the same date.
    override fun actionGuestSelected(
        row: Int,
        guestId: String,
        activity: TripActivity,
        isSelected: Boolean
    ){
        // GlobalScope.launch with no dispatcher runs off the main thread. Every adapter call below
        // therefore goes through runOnUiThread.
        GlobalScope.launch {
            val previousDateActivity: ActivityData?
            val nextDateActivity: ActivityData?
            val currentDateActivity = arrayList[row] as ActivityData
            val pr: ActivityData?
            val ne: ActivityData?
            Log.d(this@SelectActivityPage, "ActvitySelection", "Checking the cutoff of activity selection for ${activity.name} with cutoff ${activity.cutOff}")
            // Selection goes ahead only when the activity has no cutoff, no cutoff message, or a
            // cutoff difference of zero or less. Otherwise the row is redrawn and the cutoff
            // message is shown.
            if(activity.cutOff == null || activity.cutOffMessage == null || activity.cutoffDifference <= 0){
                if(isSelected) {
                    // A neighbour row counts only when its first activity has the same date as
                    // this row's first activity. The first() calls throw if a row has no
                    // activities.
                    previousDateActivity = if (row > 0 && (arrayList[row - 1] as ActivityData).activities.first().date == currentDateActivity.activities.first().date) {
                        arrayList[row - 1] as ActivityData
                    } else {
                        null
                    }
                    nextDateActivity =
                        if (row < arrayList.size - 1 && (arrayList[row + 1] as ActivityData).activities.first().date == currentDateActivity.activities.first().date) {
                            arrayList[row + 1] as ActivityData
                        } else {
                            null
                        }
                    // The "!= false" test also covers a null neighbour, so pr is null unless the
                    // same-date row above already holds selections.
                    pr = if (previousDateActivity?.selectedActivities?.isEmpty() != false) {
                        null
                    } else {
                        previousDateActivity
                    }
                    ne = if (nextDateActivity?.selectedActivities?.isEmpty() != false) {
                        null
                    } else {
                        nextDateActivity
                    }
                }else{
                    // A deselection never changes the neighbouring rows.
                    pr = null
                    ne = null
                }
                val activitySelectionRequest = ActivitySelectionItemRequest(
                    activity.id!!,
                    activity.poiId!!,
                    activity.day!!,
                    "REG",
                    arrayListOf(),
                    activity.date!!,
                    activity.timeOfDay!!
                )
                val guests = booking?.guests

                // With no booking guests nothing happens at all, not even a row redraw.
                if (guests?.isNotEmpty() == true) {
                    // This list shadows the booking guests above, which serve only as the
                    // emptiness check. It collects the guest ids for this request.
                    val guests = arrayListOf<String>()
                    val selectedActivities = currentDateActivity.selectedActivities
                    val noDeselectActivities =
                        currentDateActivity.activities.filter { activity -> activity.canSelect == false }
                    val selectedGuests =
                        arrayListOf<String>()
                    var message = ""
                    // The no-deselect rules apply only before the trip.
                    if (noDeselectActivities.isNotEmpty() && !isPostTrip) {
                        val noDeselectActivityIds =
                            noDeselectActivities.map { activity -> activity.id!! }
                        val previousSelectedActivities =
                            selectedActivities.filter { activity ->
                                activity.id in noDeselectActivityIds
                            }
                        if (previousSelectedActivities.isNotEmpty()) {
                            message = noDeselectActivities.first().noDeselectMessage!!
                            var activityId = noDeselectActivityIds.first()
                            var canSelect = false
                            for (activity1 in previousSelectedActivities) {
                                // A slot overlaps when the daytimes match, or when the new
                                // activity is "Full Day" and the selected one is not "Evening".
                                if (activity1.daytime == activity.timeOfDay || (activity.timeOfDay == "Full Day" && activity1.daytime != "Evening")) {
                                    if (activity1.guestIds.size > 0 && activity1.guestIds.contains(
                                            guestId
                                        )
                                    ) {
                                        // The guest is already on an overlapping no-deselect
                                        // activity, so the switch is counted against that
                                        // activity's id.
                                        canSelect = true
                                        activityId = activity1.id!!
                                        break
                                    } else if (activity1.guestIds.size > 0) {
                                        if (!selectedGuests.contains(guestId)) {
                                            selectedGuests.add(guestId)
                                        }
                                    }
                                }
                            }

                            if (canSelect) {
                                // Unless the message contains "reached", the switch is refused and
                                // the row is redrawn to undo the toggle.
                                if(!message.contains("reached")) {
                                    runOnUiThread {
                                        Log.d(
                                            this@SelectActivityPage,
                                            "ActvitySelection",
                                            "One of the guests selected on a bike tour."
                                        )
                                        adapter.notifyItemChanged(row)
                                        showAlert("", message)
                                    }
                                    return@launch
                                }
                                // Records one deselection for that activity in tourDeselected. A
                                // later selection of it consumes the count.
                                val deselectCount = tourDeselected.getOrDefault(activityId, 0);
                                tourDeselected[activityId] = deselectCount + 1
                            } else {
                                val deselectCount = tourDeselected.getOrDefault(activity.id, 0);
                                // A non-selectable activity can be picked only after one of its
                                // deselections has been recorded.
                                if(!activity.canSelect!! && activity.nonSelectMessage != null && deselectCount == 0) {
                                    Log.d(
                                        this@SelectActivityPage,
                                        "ActvitySelection",
                                        "no guests selected on a bike tour. Cannot select this tour."
                                    )
                                    runOnUiThread {
                                        adapter.notifyItemChanged(row)
                                        showAlert("", activity.nonSelectMessage)
                                    }
                                    return@launch
                                }
                            }
                        } else {
                            // No no-deselect activity is selected yet on this date. The same
                            // recorded-deselection rule still gates non-selectable activities.
                            if(activity.canSelect == false && activity.nonSelectMessage != null) {
                                val deselectCount = tourDeselected.getOrDefault(activity.id, 0);
                                if(deselectCount == 0) {
                                    Log.d(
                                        this@SelectActivityPage,
                                        "ActvitySelection",
                                        "This tour ${activity.id} cannot be selected."
                                    )
                                    runOnUiThread {
                                        adapter.notifyItemChanged(row)
                                        showAlert("", activity.nonSelectMessage)
                                    }
                                    return@launch
                                }
                            }
                        }
                    }
                    if (isSelected) {
                        if (!isPostTrip) {
                            hasEdit = true
                        }
                        // When the activity is already selected, its guests and per-guest paces
                        // carry over into the new request.
                        val previousActivity =
                            selectedActivities.find { activity1 -> activity1.id == activity.id }
                        if (previousActivity != null) {
                            guests.addAll(previousActivity.guestIds)
                            activitySelectionRequest.paces = previousActivity.paces
                        }
                        guests.add(guestId)
                        activitySelectionRequest.guestIds = guests
                        var selectedActivitySelectionRequests =
                            ArrayList(selectedActivities.filter { selectedActivity ->
                                selectedActivity.id != activity.id
                            })

                        // This iterates over a copy because the loop removes from and adds to the
                        // list. The overlap test also applies in reverse: a selected "Full Day"
                        // entry clashes with any slot except "Evening".
                        for (selectedActivity in ArrayList(selectedActivitySelectionRequests)) {
                            if ((selectedActivity.daytime == activity.timeOfDay) || (selectedActivity.daytime == "Full Day" && activity.timeOfDay != "Evening") || (activity.timeOfDay == "Full Day" && selectedActivity.daytime != "Evening")) {
                                // The entry is cloned before the guest is removed, so the stored
                                // request is left unchanged. An entry left with no guests is
                                // dropped.
                                val selectedActivitySelectionRequest = selectedActivity.clone2()
                                if (selectedActivitySelectionRequest.guestIds.contains(guestId)) {
                                    selectedActivitySelectionRequest.guestIds.remove(guestId)
                                }
                                selectedActivitySelectionRequests.remove(selectedActivity)
                                if (selectedActivitySelectionRequest.guestIds.isNotEmpty()) {
                                    selectedActivitySelectionRequests.add(
                                        selectedActivitySelectionRequest
                                    )
                                }
                            }
                        }

                        // Optional activities with an accept message need the guest's acceptance.
                        // A decline redraws the row and stores nothing.
                        if (activity.canSelect!! && activity.type == "OPT" && activity.acceptMessage?.isNotEmpty() == true
                        ) {
                            val response = showAcceptDialog(activity, activitySelectionRequest.guestIds)
                            if (!response) {
                                runOnUiThread {
                                    adapter.notifyItemChanged(row)
                                }
                                return@launch
                            } else {
                                activitySelectionRequest.accepted = true
                                activitySelectionRequest.acceptMessage =
                                    activity.acceptMessage
                                activitySelectionRequest.price = activity.sellPrice
                            }
                        }
                        // Bike activities need the waiver accepted before selection.
                        if (activity.canSelect == true && activity.type == "BIKE") {
                            val response = showWaiverDialog(activity, guestId)
                            if (!response) {
                                runOnUiThread {
                                    adapter.notifyItemChanged(row)
                                }
                                return@launch
                            }
                        }
                        // Only a non-empty pace saves the new selection list to this row.
                        val response = showPaceDialog(activity, "")
                        if (response.isNotEmpty()) {
                            activitySelectionRequest.pace = response
                            activitySelectionRequest.paces[guestId] = response
                            selectedActivitySelectionRequests.add(activitySelectionRequest)
                            currentDateActivity.selectedActivities =
                                selectedActivitySelectionRequests
                            selectedActivitySelectionRequests = ArrayList()
                        }
                        if (pr != null) {
                            // row - 1 is in range here, because pr is non-null only when row > 0.
                            arrayList[row - 1] = sameDayActivityUpdated(listOf(guestId), activitySelectionRequest, pr)
                        }
                        if (ne != null) {
                            arrayList[row + 1] = sameDayActivityUpdated(listOf(guestId), activitySelectionRequest, ne)
                        }
                        // Consumes one recorded deselection and never lets the count go below
                        // zero.
                        val deselectCount = tourDeselected.getOrDefault(activity.id, 0)
                        if (deselectCount != 0) {
                            tourDeselected[activity.id] = deselectCount - 1
                        }
                        runOnUiThread {
                            adapter.notifyItemChanged(row)
                            if (pr != null) {
                                adapter.notifyItemChanged(row - 1)
                            }
                            if (ne != null) {
                                adapter.notifyItemChanged(row + 1)
                            }
                        }
                    } else {
                        if (!isPostTrip) {
                            hasEdit = true
                        }
                        // The list is rebuilt without this activity. The activity is then re-added
                        // with the guest removed, as long as other guests remain on it.
                        val selectedActivitySelectionRequests =
                            ArrayList(selectedActivities.filter { selectedActivity ->
                                selectedActivity.id != activity.id
                            })
                        val previousActivity =
                            selectedActivities.find { activity1 -> activity1.id == activity.id }
                        if (previousActivity != null) {
                            if (previousActivity.guestIds.isNotEmpty()) {
                                // removeIf drops every copy of the guest id. The stored request
                                // object is mutated in place.
                                previousActivity.guestIds.removeIf { guest -> guest == guestId }
                                if (previousActivity.paces.containsKey(guestId)) {
                                    previousActivity.paces.remove(guestId)
                                }
                                if (previousActivity.guestIds.isNotEmpty()) {
                                    selectedActivitySelectionRequests.add(previousActivity)
                                }
                            }
                        }

                        currentDateActivity.selectedActivities =
                            selectedActivitySelectionRequests
                        runOnUiThread {
                            adapter.notifyItemChanged(row)
                        }
                    }
                }

            }else{
                // The activity is past its cutoff. Redrawing the row reverts the toggle before the
                // message shows.
                runOnUiThread {
                    adapter.notifyItemChanged(row)
                    this@SelectActivityPage.showAlert(
                        "",
                        activity.cutOffMessage
                    )
                    Log.d(this@SelectActivityPage, "ActvitySelection", "The activity selection for ${activity.name} was already cutoff ${activity.cutOff}")
                }
            }
        }
    }
}
