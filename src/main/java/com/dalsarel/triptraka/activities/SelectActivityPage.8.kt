package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.fragments.GuestSheetFragment
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.TripActivity

class SelectActivityPage : BrBaseRecyclerActivity(),
    OnActivitySelectionResponseListener, OnPacingResponseListener {
    private var guestSheetFragment: GuestSheetFragment? = null
    private var rowSelected: Int = 0
    private var isPostTrip: Boolean = false
    private var tripActivitySelected: TripActivity? = null
    private var hasEdit = false
    /**
     * Counts, per tour id, deselections made while that tour showed a capacity message containing
     * "reached". Each count lets one later selection of that tour through.
     */
    private var tourDeselected = HashMap<String, Int>()
    private var booking: BookingData? = null

    /**
     * Frees the given guests from any selection that clashes with currActivity's time of day and
     * returns the same ActivityData. Evening clashes only with Evening, Full Day clashes with
     * everything except Evening, and Morning or Afternoon clash with their own slot and Full Day.
     */
    private fun sameDayActivityUpdated(
        guestIds: List<String>,
        currActivity: ActivitySelectionItemRequest,
        activityData: ActivityData
    ): ActivityData {
        val currSelActs = activityData.selectedActivities
        if (currActivity.daytime != "Full Day") {
            // Only the first clashing entry is captured. Every clashing entry is removed below,
            // but only this one can be re-added.
            val availableActivity = currSelActs.firstOrNull {
                it.daytime == currActivity.daytime || it.daytime == "Full Day"
            }
            if (currActivity.daytime == "Evening") {
                currSelActs.removeIf { it.daytime == currActivity.daytime }
            } else {
                currSelActs.removeIf {
                    it.daytime == "Full Day" || it.daytime == currActivity.daytime
                }
            }
            // The captured entry is changed in place and re-added at the end of the list only if
            // guests remain. For example, Full Day X with guests [A, B] and a Morning pick for [A]
            // leaves X with [B].
            if (availableActivity != null && availableActivity.guestIds.isNotEmpty()) {
                availableActivity.guestIds.removeIf { it in guestIds }
                guestIds.forEach { availableActivity.paces.remove(it) }
                if (availableActivity.guestIds.size > 0) {
                    currSelActs.add(availableActivity)
                }
            }
        } else {
            // A Full Day pick clashes with every non-Evening entry, so each is trimmed the same
            // way rather than just the first.
            val availableActivities = currSelActs.filter { it.daytime != "Evening" }
            currSelActs.removeIf { it.daytime != "Evening" }
            for (availableActivity in availableActivities) {
                if (availableActivity.guestIds.isNotEmpty()) {
                    availableActivity.guestIds.removeIf { it in guestIds }
                    guestIds.forEach { availableActivity.paces.remove(it) }
                    if (availableActivity.guestIds.size > 0) {
                        currSelActs.add(availableActivity)
                    }
                }
            }
        }
        activityData.selectedActivities = currSelActs
        return activityData
    }

    override fun actionUnchecked(row: Int, activity: TripActivity) {
        Log.d(
            this,
            "ActvitySelection",
            "Checking the cutoff of activity selection for ${activity.name} with cutoff ${activity.cutOff}"
        )
        // A positive cutoffDifference on an activity with a cutoff refuses the deselection.
        // Re-binding the row puts its check state back to match the unchanged data.
        if (activity.cutOff != null && activity.cutOffMessage != null && activity.cutoffDifference > 0) {
            adapter.notifyItemChanged(row)
            showAlert("", activity.cutOffMessage)
            Log.d(
                this,
                "ActvitySelection",
                "The activity selection for ${activity.name} was already cutoff ${activity.cutOff}"
            )
            return
        }
        if (!isPostTrip) {
            val noDeselectMessage = activity.noDeselectMessage
            // Deselection is refused unless the non-select message contains "reached". In that
            // case the freed spot is recorded so one later selection is allowed.
            if (!noDeselectMessage.isNullOrEmpty()) {
                val nonSelectMessage = activity.nonSelectMessage
                if (!nonSelectMessage!!.contains("reached")) {
                    adapter.notifyItemChanged(row)
                    showAlert("", activity.noDeselectMessage)
                    return
                }
                val count = tourDeselected.getOrDefault(activity.id!!, 0)
                tourDeselected[activity.id!!] = count + 1
            }
        }
        hasEdit = true
        val rowItem = arrayList[row]
        if (rowItem is ActivityData) {
            val selAct = rowItem.selectedActivities
            // Drops every selected entry with this id, whatever its guests.
            rowItem.selectedActivities = ArrayList(
                selAct.filter {
                    it.id != activity.id
                }
            )
            adapter.notifyItemChanged(row)
        }
    }

    private fun openGuestList(
        row: Int,
        activity: TripActivity,
        guids: ArrayList<String>,
        paces: HashMap<String, String>,
        pacesAvailable: String,
        editable: Boolean = true,
        excluded: ArrayList<String> = arrayListOf(),
        nonSelectMessage: String = ""
    ) {
        Log.i(this, BrBaseActivity.LOG_TAG, "Show Menu Popup")
        // Stored for the guest sheet callbacks, which read this row and activity in
        // checkIfCapacityDeselection. The booking and its guests must be non-null here.
        this.rowSelected = row
        this.tripActivitySelected = activity
        this.guestSheetFragment = GuestSheetFragment.newInstance(
            booking!!.guests!!,
            guids,
            paces,
            editable,
            excluded,
            nonSelectMessage,
            pacesAvailable
        )
        val fragment = this.guestSheetFragment
        fragment!!.show(supportFragmentManager, fragment.tag)
    }

    // Returns the selected tour id paired with the message to show for a capacity-limited tour,
    // or null when such a tour has no message to show.
    fun checkIfCapacityDeselection(selectedGuest: String, select: Boolean): Pair<String, String>? {
        // Relies on rowSelected set by openGuestList pointing at an ActivityData row.
        val activityData = arrayList[rowSelected] as ActivityData
        val activitiesNonSelectables = activityData.activities.filter {
            it.canSelect == false && it.nonSelectMessage != null
        }
        if (activitiesNonSelectables.isNotEmpty()){

            val activitiesNonSelectablesMap = activitiesNonSelectables.map { item ->
                item.id!!
            }
            val activitiesSelected = activityData.selectedActivities.filter {
                it.id in activitiesNonSelectablesMap
            }

            val activityOutOfCapacity = activitiesSelected.firstOrNull { it.id == tripActivitySelected!!.id!! }
            val countOutOfCapacity = tourDeselected.getOrDefault(tripActivitySelected!!.id!!, 0)
            if (activityOutOfCapacity == null){
                val nonSelectableActivity = activitiesNonSelectables.firstOrNull { it.id == tripActivitySelected!!.id!!}
                if (nonSelectableActivity != null) {
                    if (countOutOfCapacity == 0 && select) {
                        if(tripActivitySelected!!.nonSelectMessage == null) {
                            return null
                        }

                        return Pair(
                            tripActivitySelected!!.id!!,
                            tripActivitySelected!!.nonSelectMessage!!
                        )
                    }

                }

            }
            if (activitiesSelected.isNotEmpty()){
                var activityOutOfCapacityCurrent: TripActivity = tripActivitySelected!!
                var isGuestSelected = false
                for(act in activitiesSelected) {
                    // Looks for a capacity-limited tour already holding this guest in the same
                    // time slot or for the full day.
                    if (act.guestIds.contains(selectedGuest) && (act.daytime == tripActivitySelected!!.timeOfDay || act.daytime == "Full Day")) {
                        isGuestSelected = true
                        // Cannot throw, because activitiesSelected holds only ids taken from
                        // activitiesNonSelectables.
                        activityOutOfCapacityCurrent = activitiesNonSelectables.first { act.id == it.id!! }
                        break
                    }
                }

                val activityNotSelectableMessage = activityOutOfCapacityCurrent.nonSelectMessage

                if (activityNotSelectableMessage != null) {
                    // The guest is moving out of a full tour. When the message contains "reached",
                    // this frees a spot and returns "Selected".
                    if (isGuestSelected) {
                        if (activityNotSelectableMessage.contains("reached")) {
                            val selectedDeselected = tourDeselected.getOrDefault(activityOutOfCapacityCurrent.id!!, 0)
                            tourDeselected[activityOutOfCapacityCurrent.id!!] = selectedDeselected + 1
                            return Pair(
                                activityOutOfCapacityCurrent.id!!,
                                "Selected"
                            )
                        }
                        return Pair(
                            activityOutOfCapacityCurrent.id!!,
                            activityNotSelectableMessage
                        )
                    }

                    else{
                        val selectedDeselected = tourDeselected.getOrDefault(activityOutOfCapacityCurrent.id!!, 0)
                        // A spot freed earlier is used up, and the empty message lets the
                        // selection go ahead.
                        if(selectedDeselected > 0) {
                            tourDeselected[activityOutOfCapacityCurrent.id!!] = selectedDeselected - 1
                            return Pair(
                                activityOutOfCapacityCurrent.id!!,
                                ""
                            )
                        }
                        return Pair(
                            activityOutOfCapacityCurrent.id!!,
                            activityNotSelectableMessage
                        )
                    }

                }

            }
            else {
                // No capacity-limited tour is selected on this row, so a selection here uses up
                // one freed spot if any remain.
                val selectedDeselected = tourDeselected.getOrDefault(tripActivitySelected!!.id!!, 0)
                if(selectedDeselected > 0 && select) {
                    tourDeselected[tripActivitySelected!!.id!!] = selectedDeselected - 1
                }
            }

        }
        return Pair(
            tripActivitySelected!!.id!!,
            ""
        )
    }

    /**
     * Releases one recorded spot for the tour, never going below zero.
     */
    fun actionRemoveCapacitySelected(tourId: String){
        val countRemoveNonSelected = tourDeselected.getOrDefault(tourId, 0)
        if(countRemoveNonSelected>0){
            tourDeselected[tourId] = countRemoveNonSelected - 1
        }
    }

}
