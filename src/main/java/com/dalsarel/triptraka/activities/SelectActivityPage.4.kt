package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.widgets.CustomSelectionsSummaryDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelectActivityPage : BrBaseRecyclerActivity(),
    OnActivitySelectionResponseListener, OnPacingResponseListener {

    internal lateinit var selectedTrip: Trip
    private var tripActivities: List<TripActivity>? = null
    private var booking: BookingData? = null
    private var cabin: String? = null
    private var offlineSubmitMessage: String? = null

    private fun actionShowSummary() {
        // The timestamp is taken when the summary opens, not when the user confirms.
        val submitRequest =
            ActivitySelectionSubmitRequest(cabin, selectedTrip.id, Utils.getTimeStamp())
        val items = arrayListOf<ActivitySelectionItemRequest>()
        // Only ActivityData rows carry selections; other row types are skipped, and each row's
        // selections are flattened into one list.
        arrayList.forEach { item ->
            if (item is ActivityData) {
                item.selectedActivities.forEach { selectedActivity ->
                    items.add(selectedActivity)
                }
            }
        }
        submitRequest.items = items
        // Throws if the trip activities, booking or its guests are not loaded yet.
        val dialog = CustomSelectionsSummaryDialog(this, submitRequest, tripActivities!!, booking!!.guests!!)
        // Not cancelable, so only the confirm or cancel listener closes the dialog.
        dialog.setCancelable(false)
        dialog.show()
        dialog.setListener {
            actionSaveSelections(submitRequest)
            dialog.dismiss()
        }
        dialog.setCancelListener {
            dialog.dismiss()
        }
    }

    private fun actionSaveSelections(submitRequest: ActivitySelectionSubmitRequest) {
        selectedTrip.logCustomEvent("select_activities_submit_button_pressed")

        // show the progress bar
        showLoadingMain(true)

        // check for connecting in a separate thread
        GlobalScope.launch {
            // get() blocks this background coroutine until the ping answers. The built-in alert is
            // off because this branch shows its own.
            if (!isPingConnected(alertOnNotConnected = false).get()) {
                // offline: keep the request for a later submit and tell the user
                runOnUiThread {
                    preferences.storeActivitySelectionSubmitRequest(
                        selectedTrip.id!!,
                        submitRequest
                    )
                    preferences.storeLastSelectionsSaved(selectedTrip.id!!, Utils.getDateNow())
                    val offlineMessage = getOfflineSubmitMessage()
                    // Falls back to the generic network error text when no offline message is set.
                    // Either way the page closes after the alert.
                    if (!offlineMessage.isNullOrEmpty()) {
                        val alertDialog =
                            showAlert("", getOfflineSubmitMessage()!!)
                        alertDialog.show()
                        alertDialog.setOnClickListener({
                            alertDialog.dismiss()
                            finish()
                        }, null)
                    } else {
                        val alertDialog =
                            showAlert("", getString(R.string.dialog_error_network_message))
                        alertDialog.show()
                        alertDialog.setOnClickListener({
                            alertDialog.dismiss()
                            finish()
                        }, null)
                    }
                }
                // Stops here so an offline request is stored but never sent now.
                return@launch
            }

            GlobalScope.launch {
                saveSelectionsInScope(this@SelectActivityPage, submitRequest)
            }
        }
    }

}
