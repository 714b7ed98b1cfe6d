package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverResponse
import com.dalsarel.triptraka.widgets.CustomPaceDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

class SelectActivityPage : BrBaseRecyclerActivity(), OnActivitySelectionResponseListener, OnPacingResponseListener {

    private var retentionMinutes = 60
    private var unsavedChangesMessage: String? = null
    internal var hasEdit = false

    internal lateinit var selectedTrip: Trip

    var waiverResponse: WaiverResponse? = null

    override fun onItemClickListener(view: View, position: Int) {
        if (view.id == R.id.layout_name) {
            val item = arrayList[position] as ActivityData
        }
    }

    override fun onBackPressed() {
        // Stored retention for this trip is checked before in-memory edits. Either way the user is
        // asked before leaving, and Continue finishes the activity.
        if (BrDataManager().hasRetention(selectedTrip.id!!, retentionMinutes)) {
            var message = getString(R.string.dialog_activityselection_unsaved_message)

            // A non-empty custom message replaces the default text.
            if (!unsavedChangesMessage.isNullOrEmpty())
                message = unsavedChangesMessage!!

            val alertDialog = showAlertQuestion("", message, "")
            alertDialog.setCancelText("Cancel")
            alertDialog.setConfirmationText("Continue")
            alertDialog.setOnClickListener(View.OnClickListener {
                alertDialog.dismiss()
                finish()
            }, View.OnClickListener {
                alertDialog.dismiss()
            })
        } else if (hasEdit) {
            var message = getString(R.string.dialog_activityselection_unsaved_message)

            val alertDialog = showAlertQuestion("", message, "")
            alertDialog.setCancelText("Cancel")
            alertDialog.setConfirmationText("Continue")
            alertDialog.setOnClickListener(View.OnClickListener {
                alertDialog.dismiss()
                finish()
            }, View.OnClickListener {
                alertDialog.dismiss()
            })
        } else {
            // Only the path with nothing unsaved plays the zoom and slide transition.
            super.onBackPressed()
            overridePendingTransition(R.anim.zoom_in, R.anim.slide_down)
        }
    }

    suspend fun showPaceDialog(activity: TripActivity, currentPaceSelected: String): String =
            suspendCancellableCoroutine { continuation ->
                val paceJson = JSONObject(activity.pacesAvailable!!)
                // Holds the last value read, which is the answer when only one pace exists.
                var pace = ""
                val paceList = HashMap<String, String>()

                paceJson.keys().forEach {
                    pace = paceJson.getString(it)
                    paceList[it] = pace
                }

                // A single available pace is taken without asking
                if (paceList.size == 1)
                    // With a single key, pace holds that key's value from the loop above.
                    continuation.resume(pace)
                else {
                    runOnUiThread {
                        val dialog = CustomPaceDialog(this@SelectActivityPage, paceList)
                        dialog.setCancelable(false)
                        dialog.setPaceSelected(currentPaceSelected)
                        dialog.show()

                        dialog.setListener(View.OnClickListener {
                            dialog.dismiss()
                            continuation.resume(dialog.getPaceSelected())
                        })

                        dialog.setCancelListener(View.OnClickListener {
                            dialog.dismiss()
                            // Cancelling makes the suspended caller throw CancellationException
                            // instead of receiving a pace.
                            continuation.cancel()
                        })
                    }
                }
            }

    suspend fun showAcceptDialog(activity: TripActivity, guestId: ArrayList<String>): Boolean =
        suspendCancellableCoroutine { continuation ->
            GlobalScope.launch {
                var resumeValue = false
                var requiredAcceptance = false

                // Progress is shown on the UI thread while the per-guest status requests run in
                // the background.
                runOnUiThread { progressView.visibility = View.VISIBLE }

                for (guest in guestId) {
                    val status = brApiHelper.getTripActivityAcceptedStatus(activity.tripId!!, activity.key!!.toInt(), activity.poiId!!, activity.date!!, guest)

                    // A null status counts as not requiring acceptance. Any one unaccepted guest
                    // shows the dialog for the whole list. An empty list resumes true without
                    // asking.
                    if (status != null && !status.accepted!!)
                        requiredAcceptance = true
                }

                runOnUiThread { progressView.visibility = View.GONE }

                if (!requiredAcceptance) {
                    runOnUiThread { continuation.resume(true) }
                } else {
                    runOnUiThread {
                        val acceptDialog = showAlertQuestion(
                            "Required acceptance",
                            activity.accept_message!!,
                            "",
                            false)

                        acceptDialog.setConfirmationText("Accept")
                        acceptDialog.setCancelText("Cancel")
                        acceptDialog.setOnClickListener(View.OnClickListener {
                            resumeValue = true
                            acceptDialog.dismiss()
                            continuation.resume(resumeValue)
                        }, View.OnClickListener {
                            acceptDialog.dismiss()
                            continuation.resume(resumeValue)
                        })
                    }
                }
            }
        }

    suspend fun showWaiverDialog(activity: TripActivity, guestId: String): Boolean =
            suspendCancellableCoroutine { continuation ->
                if (activity.guestTypeLimit != null && activity.guestLimitMessage?.isNotEmpty() == true) {
                    if (this.getLimitSelected(activity.type!!, activity.id!!, guestId) > activity.guestTypeLimit) {
                        runOnUiThread {
                            showAlert("", activity.guestLimitMessage)
                            continuation.resume(false)
                        }

                        // The continuation is resumed by the UI-thread block above, so the waiver
                        // checks are skipped.
                        return@suspendCancellableCoroutine
                    }
                }

                when {
                    // Without a waiver or its terms there is nothing to accept, so the guest
                    // proceeds.
                    waiverResponse == null -> runOnUiThread { continuation.resume(true) }
                    waiverResponse!!.terms == null -> runOnUiThread { continuation.resume(true) }
                    // A guest skips the dialog only when a status exists for them and is marked
                    // accepted. A missing entry still shows the waiver.
                    waiverStatuses.isNotEmpty() && waiverStatuses[guestId].let { it != null && it.accepted!! } -> runOnUiThread { continuation.resume(true) }
                    else -> {
                        runOnUiThread {
                            val waiverAlertDialog = showAlertQuestion(
                                if (waiverResponse!!.title == null) "" else waiverResponse!!.title!!,
                                waiverResponse!!.terms!!,
                                "",
                                false)

                            with(waiverAlertDialog) {
                                setConfirmationText("Accept")
                                setCancelText("Cancel")

                                setOnClickListener(
                                        View.OnClickListener {
                                            // The server call runs in the background. The dialog
                                            // resumes true at once without waiting for its result.
                                            acceptWaiver(guestId)
                                            dismiss()
                                            continuation.resume(true)
                                        },
                                        View.OnClickListener {
                                            dismiss()
                                            continuation.resume(false)
                                        })
                            }
                        }
                    }
                }
            }

    private fun acceptWaiver(clientId: String) {
        GlobalScope.launch {
            val response = brApiHelper.waiverAccept(selectedTrip.id!!, 1, clientId)

            // The local status changes only after a successful response and only for guests
            // already tracked. An unknown guest is never added.
            if (response != null && response.success!! && waiverStatuses.containsKey(clientId)) {
                waiverStatuses[clientId]!!.accepted = true
            }
        }
    }

}
