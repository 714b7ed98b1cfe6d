/*
 * Sends the activity selection through BrApiHelper and turns the callback's response pair into one
 * alert message plus a failed flag. The callback clears page.hasEdit, classifies the response,
 * then posts the UI work. Dismissing the alert reloads the data when failed is set and otherwise
 * finishes the page.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest

/**
 * Submits the activity selection to the API and shows the result. On failure the data is reloaded,
 * otherwise the activity is closed.
 */
internal class SubmitActivitySelectionAction(private val page: SelectActivityPage, private val submitRequest: ActivitySelectionSubmitRequest) {
    /** Executes the action */
    fun submit() {
        BrApiHelper(page).submitActivitySelection(submitRequest) { response ->
            page.hasEdit = false
            var message = "Activity excursions successfully registered."
            // failed is set only when the server supplies a message together with a failure, so
            // that only that case reloads instead of finishing.
            var failed = false

            if (response != null) {
                val successResponse = response.first
                val errorResponse = response.second
                if (successResponse != null) {
                    // A null success value counts as success; only an explicit false takes this
                    // branch.
                    if (successResponse.success != null && !successResponse.success!!) {
                        if (successResponse.message != null) {
                            message = successResponse.message!!
                            failed = true
                        } else {
                            // Store a copy of the selections
                            Log.i(page, "SubmitActivitySelection", "Failed to submit activity selection. Storing copy of selections")
                            // With no server message the request is kept locally under the trip
                            // id, but failed stays false and the default success text is shown, so
                            // the page still finishes.
                            page.preferences.storeActivitySelectionSubmitRequest(page.selectedTrip.id!!, submitRequest)
                        }
                    } else {
                        if (successResponse.message != null) {
                            message = successResponse.message!!
                        }
                        Log.i(page, "SubmitActivitySelection", "Successfully submitted the selections.")
                        // Log the successful selection
                        page.selectedTrip.logCustomEvent("select_activities_submitted")
                    }
                } else if (errorResponse != null) {
                    // An error body whose message is null or empty leaves failed false and the
                    // default message, so the page finishes.
                    if (!errorResponse.message.isNullOrEmpty()) {
                        failed = true
                        message = errorResponse.message!!
                    }
                }
            } else {
                // Store a copy of the selections
                Log.i(page, "SubmitActivitySelection", "Failed to submit activity selection. Storing copy of selections")
                // A null response is handled like a silent failure: the request is stored locally
                // and the page still finishes.
                page.preferences.storeActivitySelectionSubmitRequest(page.selectedTrip.id!!, submitRequest)
            }

            // Hiding the loading view and showing the alert are posted with runOnUiThread, so they
            // run on the main thread.
            page.runOnUiThread {
                page.showLoadingMain(false)
                val alertDialog = page.showAlert("", message)
                alertDialog.show()
                alertDialog.setOnClickListener(View.OnClickListener {
                    alertDialog.dismiss()
                    if (failed) {
                        page.loadData(true)
                    } else {
                        page.finish()
                    }
                }, null)
            }
        }
    }
}
