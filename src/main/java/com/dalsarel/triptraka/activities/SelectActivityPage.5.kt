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

class SelectActivityPage : BrBaseRecyclerActivity(), OnActivitySelectionResponseListener, OnPacingResponseListener {


    var booking: BookingData? = null


    var hasEdit = false

    private var isPostTrip = false

    /**
     * Record the selected activity for the day selected.
     */
    override fun actionSelected(row: Int, isAll: Boolean, activity: TripActivity) {
        // This runs off the main thread, so every adapter refresh, alert and guest list is posted
        // with runOnUiThread.
        GlobalScope.launch {
            // Every row must be an ActivityData. For isAll the neighbouring rows are read too, and
            // each row's activities must be non-empty since first() is taken.
            val activityData = arrayList[row] as ActivityData
            Log.d(
                this@SelectActivityPage,
                "ActvitySelection",
                "Checking the cutoff of activity selection for ${activity.name} with cutoff ${activity.cutOff}"
            )
            //Check if the cutoff of this activity has already passed.
            if (activity.cutOff != null && activity.cutOffMessage != null && activity.cutoffDifference > 0) {
                //No action can be done for this
                runOnUiThread {
                    adapter.notifyItemChanged(row)
                    showAlert("", activity.cutOffMessage)
                }
                Log.d(
                    this@SelectActivityPage,
                    "ActvitySelection",
                    "The activity selection for ${activity.name} was already cutoff ${activity.cutOff}"
                )
                return@launch
            }

            var sameDateActivityFetched: ActivityData? = null
            var sameDateActivityNext: ActivityData? = null
            // The row above goes into sameDateActivityNext and the row below into
            // sameDateActivityFetched. Both are set only for isAll, and only when the neighbour
            // shares this date and already has selections.
            if (isAll) {

                if (row > 0) {
                    val previousDate = arrayList[row - 1] as ActivityData
                    if (previousDate.activities.first().date == activityData.activities.first().date && previousDate.selectedActivities.isNotEmpty()) {
                        sameDateActivityNext = previousDate
                    }
                }

                if (row < arrayList.size - 1) {
                    var nextDate = arrayList[row + 1] as ActivityData
                    if ((nextDate.activities.first().date == activityData.activities.first().date) && nextDate.selectedActivities.isNotEmpty()) {
                        sameDateActivityFetched = nextDate
                    }
                }


            }
            var pacesDialog = ""
            // id, poiId, day, date and timeOfDay must all be set, or this throws before any
            // selection changes.
            var activitySelection = ActivitySelectionItemRequest(
                activity.id!!,
                activity.poiId!!,
                activity.day!!,
                "REG"
                , ArrayList()
                , activity.date!!
                , activity.timeOfDay!!
            )


            booking?.guests?.takeIf { it.isNotEmpty() }?.let { list ->
                var guestIds = ArrayList<String>()

                // This holds the day's activities whose canSelect is false. The limit checks below
                // run only before the trip.
                var availableActivityGroup = activityData.activities.filter {
                    it.canSelect == false
                }
                var checkActivityWithWarningMessage = ArrayList<String>()
                var selectedGuests = ArrayList<String>()
                var selectedPaces = HashMap<String, String>()
                var isSelectedGuestFound = false
                var nonDeSelectedActivityMessage = ""
                var pendingConfirmationId = ""
                if (availableActivityGroup.isNotEmpty() && !isPostTrip) {
                    val activityList = availableActivityGroup.map { it.id!! }
                    val selectedActivityList =
                        activityData.selectedActivities.filter { activityList.contains(it.id) }
                    if (selectedActivityList.isNotEmpty()) {
                        nonDeSelectedActivityMessage =
                            availableActivityGroup.first().noDeselectMessage!!
                        pendingConfirmationId = activityList.first()

                        for (selectActivity in selectedActivityList) {
                            //Only a selection at the same time of day, or one overlapping a full day, counts
                            if (selectActivity.daytime == activity.timeOfDay
                                || (activity.timeOfDay == "Full Day" && selectActivity.daytime != "Evening")
                            ) {
                                // guestIds is still empty here, because it is only filled for the
                                // all-guests path further down. So for a single-guest change, any
                                // matching selection that has guests is gathered as a warning
                                // instead of matched. Only a guest-less selection, or any
                                // selection when isAll, sets isSelectedGuestFound.
                                if (guestIds.size != selectActivity.guestIds.size && !isAll) {

                                    for (selectedId in selectActivity.guestIds) {
                                        if (!checkActivityWithWarningMessage.contains(selectedId)) {
                                            checkActivityWithWarningMessage.add(selectedId)
                                        }
                                    }

                                    continue
                                }
                                pendingConfirmationId = selectActivity.id
                                isSelectedGuestFound = true
                                break
                            }

                        }

                        if (isSelectedGuestFound) {
                            Log.d(
                                this@SelectActivityPage,
                                "ActvitySelection",
                                "One of the guests selected on a bike tour."
                            )
                            // A message containing "reached" records a credit for the matched
                            // selection, and the flow carries on instead of stopping.
                            if (nonDeSelectedActivityMessage.contains("reached")) {
                                //Need to increment the count


                                var currentExclusion =
                                    tourDeselected.getOrDefault(pendingConfirmationId, 0)
                                tourDeselected[pendingConfirmationId] = currentExclusion + 1
                            } else {

                                // Without a reached limit, the change stops here. A single guest
                                // gets the guest list with the current guests and paces, while
                                // isAll only shows the message.
                                runOnUiThread {
                                    adapter.notifyItemChanged(row)

                                    if (!isAll) {
                                        var currentSelectedData =
                                            activityData.selectedActivities.firstOrNull {
                                                it.id == activity.id
                                            }
                                        if (currentSelectedData != null && !currentSelectedData.guestIds.isNullOrEmpty()) {
                                            selectedGuests = currentSelectedData.guestIds
                                            selectedPaces = currentSelectedData.paces
                                        }


                                        var shouldCallListOfGuest =
                                            nonDeSelectedActivityMessage.contains("reached")
                                        openGuestList(
                                            row,
                                            activity,
                                            selectedGuests,
                                            selectedPaces,
                                            activity.pacesAvailable, shouldCallListOfGuest
                                        )
                                    } else {
                                        showAlert("", nonDeSelectedActivityMessage)
                                    }
                                }


                                //There is a limit on how much can be selected.
                                return@launch
                            }
                        } else if (!activity.canSelect!! && checkActivityWithWarningMessage.size > 0) {
                            runOnUiThread {
                                var currentSelectedData =
                                    activityData.selectedActivities.firstOrNull {
                                        it.id == activity.id
                                    }
                                if (currentSelectedData != null && !currentSelectedData.guestIds.isNullOrEmpty()) {
                                    selectedGuests = currentSelectedData.guestIds
                                    selectedPaces = currentSelectedData.paces
                                }
                                var shouldCallListOfGuest =
                                    nonDeSelectedActivityMessage.contains("reached")
                                openGuestList(
                                    row,
                                    activity,
                                    selectedGuests,
                                    selectedPaces,
                                    activity.pacesAvailable, shouldCallListOfGuest
                                )
                            }

                            return@launch

                        }

                    } else if (activity.canSelect != null
                        && activity.canSelect == false
                        && activity.nonSelectMessage != null
                    ) {
                        val currentExclusion =
                            tourDeselected.getOrDefault(activity.id, 0)
                        // tourDeselected keeps a credit count per activity id. A count of zero
                        // blocks this non-selectable tour with its message, while a positive
                        // count, added when a limit was reached, lets the selection go ahead.
                        if (currentExclusion == 0) {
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




                // A single-guest change hands over to the guest list, passing the gathered guest
                // ids and the limit message. Edits are counted only before the trip.
                if (!isAll) {
                    if (!isPostTrip) {
                        hasEdit = true
                    }

                    var currentSelectedData = activityData.selectedActivities.firstOrNull {
                        it.id == activity.id
                    }

                    if (currentSelectedData != null && !currentSelectedData.guestIds.isNullOrEmpty()) {
                        selectedGuests = currentSelectedData.guestIds
                        selectedPaces = currentSelectedData.paces
                    }


                    runOnUiThread {
                        openGuestList(
                            row,
                            activity,
                            selectedGuests,
                            selectedPaces,
                            activity.pacesAvailable,
                            !isPostTrip,
                            checkActivityWithWarningMessage,
                            nonDeSelectedActivityMessage
                        )
                    }


                    return@launch
                }
                if (!isPostTrip) {
                    hasEdit = true
                }
                // For all guests, every booking guest is added. list is non-empty here, so
                // guestIds.first() below always exists.
                for (i in list) {
                    guestIds.add(i.id!!)
                }
                activitySelection.guestIds = guestIds

                //Since this is for all guest, any activity that was previously selected will be removed.
                var keptActivities = if (activity.timeOfDay == "Full Day") {
                    activityData.selectedActivities.filter {
                        it.daytime == "Evening"
                    }
                } else {
                    if (activity.timeOfDay == "Evening") {
                        activityData.selectedActivities.filter {
                            //Keep the other times of day
                            it.daytime != activity.timeOfDay
                        }
                    } else {
                        activityData.selectedActivities.filter {
                            //Keep the evening activityData
                            it.daytime != activity.timeOfDay && it.daytime != "Full Day"
                        }
                    }


                }
                var listToSelect: ArrayList<ActivitySelectionItemRequest> = ArrayList(keptActivities)


                //This will ask for the acceptability

                if (activity.canSelect!! && activity.type == "OPT" && !activity.acceptMessage.isNullOrEmpty()) {
                    var accepted =
                        showAcceptDialog(
                            activity,

                            activitySelection.guestIds
                        )
                    // Declining redraws the row and leaves the selections as they were, and the
                    // waiver below works the same way.
                    if (accepted) {
                        //Store the price
                        activitySelection.accepted = true
                        activitySelection.acceptMessage = activity.acceptMessage
                        activitySelection.price = activity.sellPrice
                    } else {
                        runOnUiThread {
                            adapter.notifyItemChanged(row)
                        }
                        return@launch
                    }
                }

                if (activity.canSelect!! && activity.type == "BIKE") {
                    var waiver = showWaiverDialog(activity, guestIds.first())
                    if (!waiver) {
                        runOnUiThread {
                            adapter.notifyItemChanged(row)
                        }
                        return@launch
                    }
                }


                //We need to know the paces available
                var guestPace = showPaceDialog(activity, pacesDialog)
                // The one chosen pace is stored for every guest. An empty answer cancels the whole
                // selection.
                if (guestPace.isNotEmpty()) {
                    for (guest in list) {
                        activitySelection.pace = guestPace


                        activitySelection.paces[guest.id!!] = guestPace

                    }

                    // Choosing a pace uses up one credit for this activity, and the count never
                    // drops below zero.
                    var activityClicked = tourDeselected.getOrDefault(activity.id, 0)
                    if (activityClicked != 0) {
                        activityClicked--
                        tourDeselected[activity.id] = activityClicked
                    }


                } else {
                    runOnUiThread {
                        adapter.notifyItemChanged(row)
                    }
                    return@launch
                }

                //In this part here once the action is done we will need to check if there are same day activityData
                //in front And back.
                //Since there might be an instance where you need to remove it.

                if (sameDateActivityNext != null) {
                    // Neighbouring rows on the same date are rebuilt against the new selection.
                    // The bounds checks above keep row - 1 and row + 1 in range.
                    val updatedData = sameDayActivityUpdated(
                        list.map { it.id!! }.toList(),
                        activitySelection,
                        sameDateActivityNext
                    )
                    arrayList[row - 1] = updatedData
                }
                if (sameDateActivityFetched != null) {
                    val updatedData = sameDayActivityUpdated(
                        list.map { it.id!! }.toList(),
                        activitySelection,
                        sameDateActivityFetched
                    )
                    arrayList[row + 1] = updatedData
                }


                listToSelect.add(activitySelection)
                // A fresh list replaces selectedActivities, with the new selection placed after
                // the kept ones.
                activityData.selectedActivities = listToSelect
                runOnUiThread {
                    adapter.notifyItemChanged(row)
                    if (sameDateActivityNext != null) {
                        adapter.notifyItemChanged(row - 1)
                    }
                    if (sameDateActivityFetched != null) {
                        adapter.notifyItemChanged(row + 1)
                    }
                }
                return@launch
            }

            if (!isPostTrip) {
                hasEdit = true
            }
            Log.i(this@SelectActivityPage, "NewGuest", activityData.toString())
            // Without guests, the new selection has an empty guest list and replaces any selection
            // at the same time of day or marked Full Day.
            var listSelectedActivity = activityData.selectedActivities.filter {
                //Keep the day activityData.
                it.daytime != activity.timeOfDay && it.daytime != "Full Day"
            }
            var listToSelect = ArrayList(listSelectedActivity)

            listToSelect.add(activitySelection)
            activityData.selectedActivities = listToSelect
            runOnUiThread {
                adapter.notifyItemChanged(row)
            }


        }
    }


}
