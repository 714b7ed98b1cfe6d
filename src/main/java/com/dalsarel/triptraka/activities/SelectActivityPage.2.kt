package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverStatus
import com.dalsarel.triptraka.widgets.BrButton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelectActivityPage : BrBaseRecyclerActivity(), OnActivitySelectionResponseListener, OnPacingResponseListener {
    private var booking: BookingData? = null

    lateinit var selectedTrip: Trip

    var tripActivities: List<TripActivity>? = null

    private lateinit var btnSave: BrButton

    var lostMessage: String? = null

    var retentionMinutes = 60

    var waiverStatuses: HashMap<String, WaiverStatus> = HashMap()

    fun loadData(forceLoad: Boolean) {
        // Hides saving and empties the list before the reload, so stale rows cannot be saved or
        // shown while loading.
        btnSave.visibility = View.GONE

        arrayList.clear()

        showLoadingMain(true)

        adapter.notifyDataSetChanged()

        GlobalScope.launch {
            val bookingResult = BrDataManager().bookingData(selectedTrip.id!!)

            // On a network error, the page closes once the alert is dismissed, and loading stops
            // here.
            if(bookingResult.second != null) {
                runOnUiThread {
                    val dialog = showAlert("", getString(R.string.dialog_error_network_message))

                    dialog.setOnClickListener({
                        dialog.dismiss()

                        finish()
                    }, null)
                }

                return@launch
            }

            // A null result leaves any booking from an earlier load in place.
            bookingResult.first?.let {
                booking = it
            }
            
            booking?.let { bookingData ->
                bookingData.booking?.let {
                    cabin = it.cabin
                }

                bookingData.guests?.let { guests ->
                    for(guest in guests) {
                        val waiverStatusResponse = brApiHelper.waiverStatus(selectedTrip.id!!, 1, guest.id!!)

                        // Guests without a status response get no entry, and entries from earlier
                        // loads are kept because the map is never cleared.
                        waiverStatusResponse?.let {
                            waiverStatuses[guest.id!!] = it
                        }
                    }
                }
            }

            tripActivities = BrDataManager().tripActivities(selectedTrip.id!!, true)

            BrDataManager().checkUnsentActivitySelection(selectedTrip.id!!, retentionMinutes)

            waiverResponse = brApiHelper.waiver(1)

            val data = BrDataManager().activityRegistrations(selectedTrip.id!!, retentionMinutes)

            val activityRegistrations = data.first
            val registrationLost = data.second

            runOnUiThread {
                // Warns only when registrations were reported lost and a message has been set.
                if(registrationLost && lostMessage != null) {
                    showAlert("", lostMessage!!)
                }
            }

            // Adds one group of activities, together with the registrations already made for its port and date
            fun addToArrayList(list: ArrayList<TripActivity>, poiId: String?, date: String?, test: Boolean) {
                // Copies the group because the caller clears the same list right after this call.
                val activityData = ActivityData(ArrayList(list))

                if(activityRegistrations.isNotEmpty()) {
                    val selectedActivities = ArrayList<ActivitySelectionItemRequest>()

                    val filteredRegistrations = activityRegistrations.filter { it.date == date && poiId == it.poiId }

                    for(ar in filteredRegistrations) {
                        // Registrations whose activity is not in the filtered list are skipped.
                        val activity = (tripActivities!!.find { it.id == ar.activityId })
                        if(test && ar.date == "2024-05-15") Log.d(this@SelectActivityPage, "TESTTT", "TESTTTT $activity $ar")

                        activity?.let {
                            val activityRequest = ActivitySelectionItemRequest(ar.activityId!!, ar.poiId!!, ar.itineraryDay!!, ar.pace!!, ArrayList(ar.guestIds!!), ar.date!!, it.timeOfDay!!)

                            activityRequest.paces = ar.paces
                            // After the loop, this holds the pace of the last matched
                            // registration.
                            pacingSelected = ar.pace!!
                            adapter.setSelectedPacing(ar.pace!!)

                            selectedActivities.add(activityRequest)
                        }
                    }

                    activityData.selectedActivities = selectedActivities
                }

                booking?.let { bookingData ->
                    bookingData.guests?.let {
                        activityData.guestList = it
                    }
                }
                
                arrayList.add(activityData)
            }

            tripActivities?.let { tripActivities ->
                this@SelectActivityPage.tripActivities = tripActivities.filter { it.canSelect!! || it.nonSelectMessage != null}.sortedBy { it.day }
                
                if(this@SelectActivityPage.tripActivities!!.isNotEmpty()) {
                    var tmpArrayList: ArrayList<TripActivity> = ArrayList()
                    var currentDay = this@SelectActivityPage.tripActivities!![0].day!!
                    var currentPoiId = this@SelectActivityPage.tripActivities!![0].poiId
                    var currentDate = this@SelectActivityPage.tripActivities!![0].date

                    var cnt = 0

                    for(tripActivity in this@SelectActivityPage.tripActivities!!) {
                        // A group is a run with the same port and day. For example, days 1, 1, 2
                        // at one port give two groups.
                        if(tripActivity.poiId != currentPoiId) {
                            addToArrayList(tmpArrayList, currentPoiId, currentDate, false)
                            tmpArrayList.clear()

                            currentDay = tripActivity.day!!
                            currentPoiId = tripActivity.poiId!!
                            currentDate = tripActivity.date!!
                        }
                        else if(tripActivity.day!! != currentDay) {
                            addToArrayList(tmpArrayList, currentPoiId, currentDate, true)
                            tmpArrayList.clear()

                            currentDay = tripActivity.day!!
                            currentDate = tripActivity.date
                            currentPoiId = tripActivity.poiId!!
                        }

                        tmpArrayList.add(tripActivity)

                        // No later element can close the last group, so it is flushed once every
                        // activity has been counted.
                        cnt++

                        if(cnt == this@SelectActivityPage.tripActivities!!.size) {
                            if(activityRegistrations.isNotEmpty() && currentDate == "2024-05-15") Log.d(this@SelectActivityPage, "TESTTTINGG", activityRegistrations.filter { it.date == currentDate && currentPoiId == it.poiId }.toString())
                            addToArrayList(tmpArrayList, currentPoiId, currentDate, false)
                            tmpArrayList.clear()
                        }
                    }
                }
            }

            // Rows are added on a background thread, so the adapter is notified only here, on the
            // UI thread.
            runOnUiThread {
                btnSave.visibility = View.VISIBLE

                adapter.notifyDataSetChanged()

                showLoadingMain(false)
            }
        }
    }
}
