/*
 * Lets the user choose excursions for each guest of a booking, day by day, and save the choice as
 * one request. setUI finds the active trip, then loadData fetches the booking, waiver data, trip
 * activities and stored registrations on a background coroutine and builds one ActivityData row
 * per group of activities sharing a poiId and day. The adapter callbacks and the guest sheet
 * change each row's selectedActivities through actionSelected, actionGuestSelected,
 * actionUnchecked and actionSelectedGuest. Those handlers check the cutoff, the no-deselect rules,
 * acceptance, waiver and pace, and remove clashing times of day from same-date neighbouring rows.
 * Shared state is the row list, the tourDeselected counts of freed tour spots, and hasEdit, which
 * guards leaving the page. The save button shows a summary and then stores the request offline or
 * submits it.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import androidx.core.content.ContextCompat
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.fragments.GuestSheetFragment
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverResponse
import com.dalsarel.triptraka.models.WaiverStatus
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.CustomPaceDialog
import com.dalsarel.triptraka.widgets.CustomSelectionsSummaryDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class SelectActivityPage: BrBaseRecyclerActivity(), OnActivitySelectionResponseListener, OnPacingResponseListener {
    /**
     * Written only by setEditable, which also switches the toolbar between a cancel-and-save state
     * and an edit state.
     */
    private var isEditable = false
    /**
     * Read from the intent in iniData. When true, the adapter and save button are disabled, most
     * handlers leave hasEdit alone, and the no-deselect and capacity rules of the selection
     * handlers are skipped.
     */
    private var isPostTrip = false
    /**
     * Set by the selection handlers to mark unsaved changes; onBackPressed asks before leaving
     * while it is true. Nothing on this page sets it back to false.
     */
    var hasEdit = false
    /**
     * Filled by loadData. Its guests supply the ids for all-guest selections, the list shown in
     * the guest sheet and the summary dialog, and they decide whether the save button is shown.
     */
    private var booking: BookingData? = null
    /**
     * Assigned on a background coroutine in setUI once the active trip is found. loadData, the
     * save path and acceptWaiver dereference it, and onBackPressed checks isInitialized first
     * because the page can be closed before the lookup ends.
     */
    lateinit var selectedTrip: Trip

    private lateinit var btnSave: BrButton
    /**
     * Holds the last guest sheet shown by openGuestList.
     */
    var guestSheetFragment: GuestSheetFragment? = null
    /**
     * rowSelected and tripActivitySelected record which row and activity the open guest sheet
     * belongs to. openGuestList sets both, and actionSelectedGuest and checkIfCapacityDeselection
     * read them, so a sheet result is applied to the last sheet opened.
     */
    var rowSelected = 0
    /**
     * Taken from the booking record in loadData and sent in every submit request built by
     * actionShowSummary. It stays null when the booking has no booking record.
     */
    var cabin: String? = null
    var tripActivitySelected: TripActivity? = null
    /**
     * Last pace seen. loadData sets it from each registration it restores, so the last one
     * processed wins, and actionSelected(pacing) updates it afterwards.
     */
    var pacingSelected: String = ""
    /**
     * Optional texts from the intent. unsavedChangesMessage replaces the default back prompt,
     * offlineSubmitMessage is shown when saving without a connection, and lostMessage is shown
     * when loadData reports lost registrations. A null or empty value falls back to a resource
     * string, or, for lostMessage, to no alert.
     */
    var unsavedChangesMessage: String? = null
    var offlineSubmitMessage: String? = null
    var lostMessage: String? = null
    /**
     * Window in minutes passed to the data manager for unsent selections, restored registrations
     * and the retention check on back. The intent can override the default of 60.
     */
    var retentionMinutes = 60
    /**
     * Loaded with key 1 in loadData. A null value, or one without terms, means showWaiverDialog
     * never shows a waiver.
     */
    var waiverResponse: WaiverResponse? = null
    /**
     * Waiver status per guest id. It is filled by loadData for each guest whose status call
     * returns a value, and acceptWaiver marks an existing entry as accepted.
     */
    var waiverStatuses: HashMap<String, WaiverStatus> = HashMap()
    /**
     * Holds the raw list from the data manager first. Later in loadData it is replaced by the
     * filtered list sorted by day, and every later lookup uses that filtered list: restored
     * registrations, limit counts and the summary dialog.
     */
    var tripActivities: List<TripActivity>? = null
    /**
     * Count of freed spots per tour id. Removing a guest from a tour whose message contains
     * "reached" adds one, and a later selection of that tour uses one up. While a tour's count is
     * above zero, its nonSelectMessage does not block a selection. Example: moving a guest off
     * tour T sets tourDeselected[T] to 1, so one guest may then be put on T.
     */
    var tourDeselected: HashMap<String, Int> = HashMap()

    /**
     * Switches the toolbar between editing (cancel shown, save label) and viewing (cancel hidden,
     * edit label) and stores the new state.
     */
    private fun setEditable(editable: Boolean) {
        if (editable) {
            btnToolbarCancelAction.visibility = View.VISIBLE
            btnToolbarAction.text = getString(R.string.button_save)
        } else {
            btnToolbarCancelAction.visibility = View.GONE
            btnToolbarAction.text = getString(R.string.button_edit)
        }
        isEditable = editable
    }

    /**
     * Reads the page options from the launching intent. A missing extra leaves the default shown:
     * false, 60 minutes or null.
     */
    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setHasButtonAction(false)
        setHasNotification(false)
        setAnalyticsScreenName("Select Excursion")

        pageTitle = "Select Excursion"
        isPostTrip = intent.getBooleanExtra("post_trip", false)
        retentionMinutes = intent.getIntExtra("retain_minutes", 60)
        offlineSubmitMessage = intent.getStringExtra("offline_submit_message")
        lostMessage = intent.getStringExtra("lost_message")
        unsavedChangesMessage = intent.getStringExtra("unsaved_changes_message")
    }

    /**
     * Registers this page as the adapter's listener for activity and pacing events. On a post-trip
     * page the adapter is not editable and the save button is disabled and greyed, so selections
     * can only be viewed.
     */
    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById(R.id.recycler_view)
        adapter.activitySelectionListener = this
        adapter.pacingListener = this
        adapter.isEditable = !isPostTrip
        btnSave = findViewById<BrButton>(R.id.btn_save)
        btnSave.isEnabled = !isPostTrip
        if (isPostTrip) {
            btnSave.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDarkGrey))
        } else {
            btnSave.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
    }

    override fun setUI() {
        super.setUI()
        // The save button first shows the summary dialog. Saving happens only when that dialog is
        // confirmed.
        btnSave.setOnClickListener { actionShowSummary() }
        // Load the active trip in the background, log the screen opening, then load the activities
        GlobalScope.launch {
            val repository = BrTripRepository(this@SelectActivityPage)
            // Throws if no active trip id is stored. selectedTrip is assigned only when the lookup
            // returns a trip, and loadData, which reads selectedTrip, runs only then.
            repository.find(preferences.tripActiveId!!).get()?.let { trip ->
                selectedTrip = trip
                selectedTrip.logCustomEvent("select_activities_open")
                // loadData touches the views before it starts its own background work, so it runs on the main thread.
                runOnUiThread { loadData(false) }
            }
        }
        recyclerView.hasFixedSize()
        recyclerView.isNestedScrollingEnabled = false
    }

    /**
     * Rebuilds all rows. On the calling thread it clears the list, shows the loader and hides the
     * save button. On a background coroutine it fetches everything, groups the activities and
     * hands the rows to the UI thread. It must run on the main thread after selectedTrip is set.
     */
    fun loadData(forceLoad: Boolean) {
        btnSave.visibility = View.GONE

        arrayList.clear()

        showLoadingMain(true)

        adapter.notifyDataSetChanged()

        GlobalScope.launch {
            // Every data call below uses selectedTrip.id, so a trip without an id throws here.
            val bookingResult = BrDataManager().bookingData(selectedTrip.id!!)

            // A non-null second value of the booking result is treated as a failure. The page
            // shows the network error, closes when the dialog is dismissed, and loads nothing
            // else.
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

            // A null booking keeps the previous value, so a reload that returns none still works
            // with the last booking.
            bookingResult.first?.let {
                booking = it
            }
            
            booking?.let { bookingData ->
                bookingData.booking?.let {
                    cabin = it.cabin
                }

                // One status call per guest, all with key 1. A guest whose call returns null gets
                // no entry, so showWaiverDialog will ask that guest for the waiver whenever the
                // waiver has terms.
                bookingData.guests?.let { guests ->
                    for(guest in guests) {
                        val waiverStatusResponse = brApiHelper.waiverStatus(selectedTrip.id!!, 1, guest.id!!)

                        waiverStatusResponse?.let {
                            waiverStatuses[guest.id!!] = it
                        }
                    }
                }
            }

            tripActivities = BrDataManager().tripActivities(selectedTrip.id!!, true)

            // Called before the registrations are read, with the same retention window.
            BrDataManager().checkUnsentActivitySelection(selectedTrip.id!!, retentionMinutes)

            waiverResponse = brApiHelper.waiver(1)

            // Returns the registrations and a flag for lost ones. The flag leads to an alert only
            // if the intent supplied lostMessage.
            val data = BrDataManager().activityRegistrations(selectedTrip.id!!, retentionMinutes)

            val activityRegistrations = data.first
            val registrationLost = data.second

            runOnUiThread {
                if(registrationLost && lostMessage != null) {
                    showAlert("", lostMessage!!)
                }
            }

            // Rows are collected here first and added to arrayList only on the UI thread.
            val loadedRows = ArrayList<ActivityData>()

            // Adds one group of activities, together with the registrations already made for its port and date
            fun addToArrayList(list: ArrayList<TripActivity>, poiId: String?, date: String?, logDebug: Boolean) {
                // The group list is copied because the caller clears and reuses tmpArrayList after
                // each group.
                val activityData = ActivityData(ArrayList(list))

                // Registrations with this group's date and poiId become its selected activities.
                // Each one is matched by activity id against the filtered tripActivities, so a
                // registration whose activity was filtered out is dropped. The restored pace is
                // also written to pacingSelected and to the adapter.
                if(activityRegistrations.isNotEmpty()) {
                    val selectedActivities = ArrayList<ActivitySelectionItemRequest>()

                    val filteredRegistrations = activityRegistrations.filter { it.date == date && poiId == it.poiId }

                    for(ar in filteredRegistrations) {
                        val activity = (tripActivities!!.find { it.id == ar.activityId })
                        if(logDebug && ar.date == "2024-05-15") Log.d(this@SelectActivityPage, "TESTTT", "TESTTTT $activity $ar")

                        activity?.let {
                            // The entry's daytime comes from the activity's timeOfDay, and the
                            // time-of-day clash rules in the handlers compare that value. A null
                            // field in the registration throws here.
                            val activityRequest = ActivitySelectionItemRequest(ar.activityId!!, ar.poiId!!, ar.itineraryDay!!, ar.pace!!, ArrayList(ar.guestIds!!), ar.date!!, it.timeOfDay!!)

                            activityRequest.paces = ar.paces
                            pacingSelected = ar.pace!!
                            adapter.selectedPacing = ar.pace!!

                            selectedActivities.add(activityRequest)
                        }
                    }

                    activityData.selectedActivities = selectedActivities
                }

                // Every row gets the booking's full guest list.
                booking?.let { bookingData ->
                    bookingData.guests?.let {
                        activityData.guestList = it
                    }
                }
                
                loadedRows.add(activityData)
            }

            tripActivities?.let { tripActivities ->
                this@SelectActivityPage.tripActivities = tripActivities.filter { it.canSelect!! || it.nonSelectMessage != null}.sortedBy { it.day }
                
                // Consecutive activities form one row while poiId and day stay the same, and a
                // change in either closes the row. Example: (day 1, A), (day 1, A), (day 1, B),
                // (day 2, B) give the rows [1A, 1A], [1B] and [2B]. Two rows can therefore share a
                // date, which the handlers check when they update neighbouring rows.
                if(this@SelectActivityPage.tripActivities!!.isNotEmpty()) {
                    var tmpArrayList: ArrayList<TripActivity> = ArrayList()
                    var currentDay = this@SelectActivityPage.tripActivities!![0].day!!
                    var currentPoiId = this@SelectActivityPage.tripActivities!![0].poiId
                    var currentDate = this@SelectActivityPage.tripActivities!![0].date

                    var cnt = 0

                    for(tripActivity in this@SelectActivityPage.tripActivities!!) {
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

                        // cnt counts the processed activities. When it reaches the list size, the
                        // open group is flushed, because no later change of poiId or day would
                        // close it.
                        cnt++

                        if(cnt == this@SelectActivityPage.tripActivities!!.size) {
                            if(activityRegistrations.isNotEmpty() && currentDate == "2024-05-15") Log.d(this@SelectActivityPage, "TESTTTINGG", activityRegistrations.filter { it.date == currentDate && currentPoiId == it.poiId }.toString())
                            addToArrayList(tmpArrayList, currentPoiId, currentDate, false)
                            tmpArrayList.clear()
                        }
                    }
                }
            }

            // Rows are gathered on a background thread, so they are added to the list and the
            // adapter is notified only here, on the UI thread.
            runOnUiThread {
                arrayList.addAll(loadedRows)

                // The save button needs the guest list, because actionShowSummary passes
                // booking.guests to the summary dialog without a null check.
                btnSave.visibility = if (booking?.guests != null) View.VISIBLE else View.GONE

                adapter.notifyDataSetChanged()

                showLoadingMain(false)
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        if (view.id == R.id.layout_name) {
            val item = arrayList[position] as ActivityData
        }
    }

    override fun onBackPressed() {
        // Stored retention for this trip is checked before in-memory edits. Either way the user is
        // asked before leaving, and Continue finishes the activity. Without a found trip there is
        // nothing to keep, so the page just closes.
        if (::selectedTrip.isInitialized && BrDataManager().hasRetention(selectedTrip.id!!, retentionMinutes)) {
            var message = getString(R.string.dialog_activityselection_unsaved_message)

            // A non-empty message from the intent replaces the default prompt. The hasEdit branch
            // below always uses the default text.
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
            // Reached when there is no stored retention but the user changed selections on this
            // page.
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
            // Nothing to keep, so the page goes back normally with its closing animation.
            super.onBackPressed()
            overridePendingTransition(R.anim.zoom_in, R.anim.slide_down)
        }
    }

    /**
     * Suspends until a pace is known. pacesAvailable is parsed as a JSON object whose values are
     * returned as paces, and the dialog receives the key-to-value map. It throws if pacesAvailable
     * is null or is not a JSON object. Both callers treat an empty result as no choice: they
     * refresh the row and stop.
     */
    suspend fun showPaceDialog(activity: TripActivity, currentPaceSelected: String): String =
            suspendCancellableCoroutine { continuation ->
                val paceJson = JSONObject(activity.pacesAvailable!!)
                var pace = ""
                val paceList = HashMap<String, String>()

                paceJson.keys().forEach {
                    // pace ends up holding the last value read, which is the only value when the
                    // object has one key.
                    pace = paceJson.getString(it)
                    paceList[it] = pace
                }

                // A single available pace is taken without asking
                if (paceList.size == 1)
                    continuation.resume(pace)
                else {
                    // The dialog is built on the UI thread because callers suspend here from
                    // background coroutines. It cannot be cancelled by back or an outside touch.
                    // Confirm resumes with the dialog's chosen pace, and the skip path is given to
                    // PaceSkipClick together with the continuation.
                    runOnUiThread {
                        val dialog = CustomPaceDialog(this@SelectActivityPage, paceList)
                        dialog.setCancelable(false)
                        dialog.setPaceSelected(currentPaceSelected)
                        dialog.show()

                        dialog.setListener(View.OnClickListener {
                            dialog.dismiss()
                            continuation.resume(dialog.getPaceSelected())
                        })

                        dialog.setCancelListener(PaceSkipClick(dialog, continuation))
                    }
                }
            }

    /**
     * Resolves true at once when no listed guest needs acceptance; otherwise it shows
     * activity.acceptMessage and resolves with the user's answer. A guest needs acceptance only
     * when the status call returns a status with accepted false, and a null status does not count.
     * activity.key must parse as an Int. The status calls run in their own coroutine behind the
     * progress indicator.
     */
    suspend fun showAcceptDialog(activity: TripActivity, guestId: ArrayList<String>): Boolean =
        suspendCancellableCoroutine { continuation ->
            GlobalScope.launch {
                var resumeValue = false
                var requiredAcceptance = false

                runOnUiThread { showProgress(true) }

                for (guest in guestId) {
                    val status = brApiHelper.getTripActivityAcceptedStatus(activity.tripId!!, activity.key!!.toInt(), activity.poiId!!, activity.date!!, guest)

                    if (status != null && !status.accepted!!)
                        requiredAcceptance = true
                }

                runOnUiThread { showProgress(false) }

                // Every resume happens on the UI thread, after the progress indicator is hidden.
                if (!requiredAcceptance) {
                    runOnUiThread { continuation.resume(true) }
                } else {
                    runOnUiThread {
                        val acceptDialog = showAlertQuestion(
                            "Required acceptance",
                            activity.acceptMessage!!,
                            "",
                            false)

                        acceptDialog.setConfirmationText("Accept")
                        acceptDialog.setCancelText("Cancel")
                        acceptDialog.setOnClickListener(View.OnClickListener {
                            // Accept resolves true. Cancel resolves false, because resumeValue is
                            // still false on that path.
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

    /**
     * Resolves false when the guest is over the per-type limit or declines the waiver, and true
     * otherwise. The limit is checked only when guestTypeLimit is set and guestLimitMessage is not
     * empty. The waiver is skipped when none is loaded, when it has no terms, or when the guest's
     * stored status is accepted.
     */
    suspend fun showWaiverDialog(activity: TripActivity, guestId: String): Boolean =
            suspendCancellableCoroutine { continuation ->
                if (activity.guestTypeLimit != null && activity.guestLimitMessage?.isNotEmpty() == true) {
                    // getLimitSelected includes this selection by starting at 1. Example: with a
                    // limit of 2, a guest already on two other activities of the same type counts
                    // 3, which is over 2, so the message is shown. With one other activity the
                    // count is 2, which passes.
                    if (this.getLimitSelected(activity.type!!, activity.id!!, guestId) > activity.guestTypeLimit) {
                        runOnUiThread {
                            showAlert("", activity.guestLimitMessage)
                            continuation.resume(false)
                        }

                        // Leaving the block here prevents a second resume, since the alert path
                        // has already scheduled its own.
                        return@suspendCancellableCoroutine
                    }
                }

                when {
                    waiverResponse == null -> runOnUiThread { continuation.resume(true) }
                    waiverResponse!!.terms == null -> runOnUiThread { continuation.resume(true) }
                    // A guest with no entry, or whose entry is not accepted, falls through to the
                    // dialog.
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
                                            // acceptWaiver posts in the background, and the
                                            // continuation resumes true without waiting for its
                                            // result.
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

    /**
     * Posts the guest's acceptance with key 1. The local status becomes accepted only when the
     * call succeeds and the guest already has an entry, so a guest without an entry is asked again
     * on the next BIKE selection.
     */
    fun acceptWaiver(clientId: String) {
        GlobalScope.launch {
            val response = brApiHelper.waiverAccept(selectedTrip.id!!, 1, clientId)

            if (response != null && response.success!! && waiverStatuses.containsKey(clientId)) {
                waiverStatuses[clientId]!!.accepted = true
            }
        }
    }


    /**
     * Collects the selected activities of every row, in row order, into one submit request stamped
     * with the current time, and shows it in the summary dialog. Only the dialog's confirm action
     * leads to actionSaveSelections. tripActivities and booking.guests must already be loaded.
     */
    private fun actionShowSummary() {
        val submitRequest =
            ActivitySelectionSubmitRequest(cabin, selectedTrip.id, Utils.getTimeStamp())
        val items = arrayListOf<ActivitySelectionItemRequest>()
        arrayList.forEach { item ->
            if (item is ActivityData) {
                item.selectedActivities.forEach { selectedActivity ->
                    items.add(selectedActivity)
                }
            }
        }
        submitRequest.items = items
        val dialog = CustomSelectionsSummaryDialog(this, submitRequest, tripActivities!!, booking!!.guests!!)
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

    /**
     * Without a connection, the request and the save date are kept in preferences for this trip,
     * and the page closes after a message. With a connection, the request is handed to
     * SubmitActivitySelectionAction in a new coroutine.
     */
    private fun actionSaveSelections(submitRequest: ActivitySelectionSubmitRequest) {
        selectedTrip.logCustomEvent("select_activities_submit_button_pressed")

        // show the progress bar
        showLoadingMain(true)

        // check for connecting in a separate thread
        GlobalScope.launch {
            if (!isPingConnected(isShowInternetError = false).get()) {
                // offline: keep the request for a later submit and tell the user
                runOnUiThread {
                    preferences.storeActivitySelectionSubmitRequest(
                        selectedTrip.id!!,
                        submitRequest
                    )
                    preferences.storeLastSelectionsSaved(selectedTrip.id!!, Utils.getDateNow())
                    // The text is offlineSubmitMessage when it is set, and otherwise the network
                    // error string. Either way, OK closes the page.
                    val offlineMessage = offlineSubmitMessage
                    if (!offlineMessage.isNullOrEmpty()) {
                        val alertDialog =
                            showAlert("", offlineSubmitMessage!!)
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
                return@launch
            }

            GlobalScope.launch {
                SubmitActivitySelectionAction(this@SelectActivityPage, submitRequest).submit()
            }
        }
    }


    /**
     * Record the selected activity for the day selected.
     */
    override fun actionSelected(row: Int, isAll: Boolean, activity: TripActivity) {
        // Runs on a background coroutine so the accept, waiver and pace dialogs can suspend, and
        // every view change is posted back with runOnUiThread. With isAll, the activity goes to
        // every guest of the booking; without it, a guest sheet is opened instead.
        GlobalScope.launch {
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
                    // A cutoff counts as passed only when cutOff and cutOffMessage are set and
                    // cutoffDifference is positive. Refreshing redraws the row from its unchanged
                    // data.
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
            // Only an all-guest choice looks at neighbours: the adjacent rows whose first activity
            // has the same date and that already hold selections. sameDateActivityNext holds the
            // previous row and sameDateActivityFetched the next one, and both lose the clashing
            // guests at the end.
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
            // New entry with pace "REG" and no guests; its guests and paces are filled in below.
            // pacesDialog stays empty, so the pace dialog later opens with nothing preselected.
            var activitySelection = ActivitySelectionItemRequest(
                activity.id!!,
                activity.poiId!!,
                activity.day!!,
                "REG"
                , ArrayList()
                , activity.date!!
                , activity.timeOfDay!!
            )


            // Guest-aware path, taken only when the booking has at least one guest. Without
            // guests, the code at the end adds the entry with an empty guest list.
            booking?.guests?.takeIf { it.isNotEmpty() }?.let { list ->
                var guestIds = ArrayList<String>()

                // The activities in this row with canSelect false. If any of them already has a
                // selection here, its noDeselectMessage decides what the tap may do. This check is
                // skipped on post-trip pages.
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
                                // guestIds is still empty here. For a single-guest tap, a clashing
                                // tour selection with guests therefore only adds those guests to
                                // the warning list. Only an all-guest tap, or a clashing selection
                                // without guests, counts as found.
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

                        // When a selection is found, a message containing "reached" lets the
                        // all-guest choice go ahead and records one freed spot on that tour. Any
                        // other message stops here: a single-guest tap opens the guest sheet with
                        // editable false, and an all-guest tap shows the message.
                        if (isSelectedGuestFound) {
                            Log.d(
                                this@SelectActivityPage,
                                "ActvitySelection",
                                "One of the guests selected on a bike tour."
                            )
                            if (nonDeSelectedActivityMessage.contains("reached")) {
                                //Need to increment the count


                                var currentExclusion =
                                    tourDeselected.getOrDefault(pendingConfirmationId, 0)
                                tourDeselected[pendingConfirmationId] = currentExclusion + 1
                            } else {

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
                            // Tapping a non-selectable tour while guests sit on a clashing limited
                            // tour opens the guest sheet with those guests' current state. The
                            // sheet is editable only when the message contains "reached".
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
                        // No selections on the limited tours: a non-selectable tour is refused
                        // unless tourDeselected records a freed spot for it.
                        val currentExclusion =
                            tourDeselected.getOrDefault(activity.id, 0)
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




                // Single-guest tap: the guest sheet decides who takes the activity. It starts from
                // the guests and paces already chosen, and guests on clashing tours are passed as
                // excluded. actionSelectedGuest later applies the result to the row and activity
                // stored by openGuestList.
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
                // Every guest of the booking takes the activity.
                for (guest in list) {
                    guestIds.add(guest.id!!)
                }
                activitySelection.guestIds = guestIds

                //Since this is for all guest, any activity that was previously selected will be removed.
                var keptActivities = if (activity.timeOfDay == "Full Day") {
                    // Example: with Morning A and Evening B selected, a Full Day choice keeps only
                    // B, a Morning choice keeps B, and an Evening choice keeps A.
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
                    // Acceptance is asked for all guests at once. Declining refreshes the row and
                    // keeps the old selections. Accepting records the acceptance message and the
                    // activity's sellPrice on the entry.
                    var accepted =
                        showAcceptDialog(
                            activity,

                            activitySelection.guestIds
                        )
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
                    // The waiver and the per-type limit are checked for the first guest only.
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
                // The chosen pace is given to every guest, and one freed spot for this activity,
                // if any, is used up.
                if (guestPace.isNotEmpty()) {
                    for (guest in list) {
                        activitySelection.pace = guestPace


                        activitySelection.paces[guest.id!!] = guestPace

                    }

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
                    // Clashing guests are removed from the same-date neighbours, and the updated
                    // objects replace those rows in arrayList.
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


                // The new entry is appended after the kept ones, so it replaces any entry at a
                // clashing time of day.
                listToSelect.add(activitySelection)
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

            // No guests on the booking: the entry is stored without guests and replaces selections
            // at the same time of day and any Full Day one.
            if (!isPostTrip) {
                hasEdit = true
            }
            Log.i(this@SelectActivityPage, "NewGuest", activityData.toString())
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

        // A selection is counted only when its id, poiId and date match an activity of the type
        // other than activityId, and then once for each matching guest id. Every row is treated as
        // ActivityData. Example: a guest on two other entries of the type gives 3.
        if (filteredOptionList.isNotEmpty()) {
            for (arrayData in arrayList) {
                if ((arrayData as ActivityData).selectedActivities.isNotEmpty()) {
                    val selectedActivities = arrayData.selectedActivities
                    selectedActivities.forEach { selectedActivity ->
                        val tripActivity = filteredOptionList.firstOrNull {
                            it.id!! == selectedActivity.id && it.poiId!! == selectedActivity.poiId && it.date == selectedActivity.date
                        }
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
        return count
    }


    // Handles a guest being selected or deselected on an activity: checks the cutoff and the
    // tour rules, asks the needed dialogs, and updates the selected activities and the
    // neighbouring rows of the same date.
    override fun actionGuestSelected(
        row: Int,
        guestId: String,
        activity: TripActivity,
        isSelected: Boolean
    ){
        // Runs in a background coroutine so the accept, waiver and pace dialogs can suspend.
        // isSelected true adds guestId to the activity and false removes it. Neighbouring
        // same-date rows are considered only when adding.
        GlobalScope.launch {
            val previousDateActivity: ActivityData?
            val nextDateActivity: ActivityData?
            val currentDateActivity = arrayList[row] as ActivityData
            val previousRowWithSelections: ActivityData?
            val nextRowWithSelections: ActivityData?
            Log.d(this@SelectActivityPage, "ActvitySelection", "Checking the cutoff of activity selection for ${activity.name} with cutoff ${activity.cutOff}")
            // Same cutoff test as actionSelected, inverted: the work below runs only while the
            // cutoff has not passed.
            if(activity.cutOff == null || activity.cutOffMessage == null || activity.cutoffDifference <= 0){
                if(isSelected) {
                    // A neighbour counts only when it is adjacent and its first activity has this
                    // row's date.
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
                    // The "!= false" test also covers a null neighbour, so previousRowWithSelections is null unless the
                    // same-date row above already holds selections.
                    previousRowWithSelections = if (previousDateActivity?.selectedActivities?.isEmpty() != false) {
                        null
                    } else {
                        previousDateActivity
                    }
                    nextRowWithSelections = if (nextDateActivity?.selectedActivities?.isEmpty() != false) {
                        null
                    } else {
                        nextDateActivity
                    }
                }else{
                    previousRowWithSelections = null
                    nextRowWithSelections = null
                }
                // Built with pace "REG" and no guests. Guests, paces and acceptance are set below,
                // and only when adding.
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

                // All the work below needs the booking to have guests. With none, the tap changes
                // nothing and the row is not refreshed.
                if (guests?.isNotEmpty() == true) {
                    // From here on this list of guest ids shadows the booking's guests.
                    val guests = arrayListOf<String>()
                    val selectedActivities = currentDateActivity.selectedActivities
                    val noDeselectActivities =
                        currentDateActivity.activities.filter { activity -> activity.canSelect == false }
                    val selectedGuests =
                        arrayListOf<String>()
                    var message = ""
                    // Tour rules, skipped on post-trip pages and applied to both adding and
                    // removing. A guest already on a clashing limited tour may move only when its
                    // message contains "reached", and that records a freed spot on the tour.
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
                                // A clash is the same time of day, or a Full Day tap against a
                                // tour that is not in the Evening.
                                if (activity1.daytime == activity.timeOfDay || (activity.timeOfDay == "Full Day" && activity1.daytime != "Evening")) {
                                    if (activity1.guestIds.size > 0 && activity1.guestIds.contains(
                                            guestId
                                        )
                                    ) {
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

                            // canSelect here means the guest is already on a clashing limited
                            // tour; it is not the activity's own flag.
                            if (canSelect) {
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
                                val deselectCount = tourDeselected.getOrDefault(activityId, 0);
                                tourDeselected[activityId] = deselectCount + 1
                            } else {
                                // The guest is on no clashing limited tour, yet a non-selectable
                                // activity still needs a freed spot.
                                val deselectCount = tourDeselected.getOrDefault(activity.id, 0);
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
                            // The same freed-spot rule applies when no limited tour has
                            // selections.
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
                        // The rebuilt entry starts from this activity's existing guests and paces,
                        // then adds guestId.
                        val previousActivity =
                            selectedActivities.find { activity1 -> activity1.id == activity.id }
                        if (previousActivity != null) {
                            guests.addAll(previousActivity.guestIds)
                            activitySelectionRequest.paces = previousActivity.paces
                        }
                        guests.add(guestId)
                        activitySelectionRequest.guestIds = guests
                        // The row's other entries, without this activity's old entry, since that
                        // entry is rebuilt.
                        var selectedActivitySelectionRequests =
                            ArrayList(selectedActivities.filter { selectedActivity ->
                                selectedActivity.id != activity.id
                            })

                        // Iterates a copy because the loop removes and appends entries. A clash is
                        // the same time of day, a Full Day entry against a non-Evening choice, or
                        // a Full Day choice against a non-Evening entry. Example: g1 on Morning A
                        // [g1, g2] picks Full Day C, and A is replaced by a clone with [g2]; if A
                        // held only g1, it is dropped.
                        for (selectedActivity in ArrayList(selectedActivitySelectionRequests)) {
                            if ((selectedActivity.daytime == activity.timeOfDay) || (selectedActivity.daytime == "Full Day" && activity.timeOfDay != "Evening") || (activity.timeOfDay == "Full Day" && selectedActivity.daytime != "Evening")) {
                                val selectedActivitySelectionRequest = selectedActivity.clone()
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

                        if (activity.canSelect!! && activity.type == "OPT" && activity.acceptMessage?.isNotEmpty() == true
                        ) {
                            // Acceptance covers every guest of the rebuilt entry, not only
                            // guestId.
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
                        if (activity.canSelect == true && activity.type == "BIKE") {
                            val response = showWaiverDialog(activity, guestId)
                            if (!response) {
                                runOnUiThread {
                                    adapter.notifyItemChanged(row)
                                }
                                return@launch
                            }
                        }
                        // The pace dialog opens with nothing preselected. The chosen pace becomes
                        // the entry's pace and guestId's pace, while earlier guests keep theirs.
                        val response = showPaceDialog(activity, "")
                        if (response.isNotEmpty()) {
                            activitySelectionRequest.pace = response
                            activitySelectionRequest.paces[guestId] = response
                            selectedActivitySelectionRequests.add(activitySelectionRequest)
                            // The row's list is reassigned only here, after every dialog has
                            // succeeded.
                            currentDateActivity.selectedActivities =
                                selectedActivitySelectionRequests
                            selectedActivitySelectionRequests = ArrayList()
                        } else {
                            runOnUiThread {
                                adapter.notifyItemChanged(row)
                            }
                            return@launch
                        }
                        if (previousRowWithSelections != null) {
                            // row - 1 is in range here, because previousRowWithSelections is non-null only when row > 0.
                            arrayList[row - 1] = sameDayActivityUpdated(listOf(guestId), activitySelectionRequest, previousRowWithSelections)
                        }
                        if (nextRowWithSelections != null) {
                            arrayList[row + 1] = sameDayActivityUpdated(listOf(guestId), activitySelectionRequest, nextRowWithSelections)
                        }
                        // Adding a guest uses up one freed spot for this activity, if any.
                        val deselectCount = tourDeselected.getOrDefault(activity.id, 0)
                        if (deselectCount != 0) {
                            tourDeselected[activity.id] = deselectCount - 1
                        }
                        runOnUiThread {
                            adapter.notifyItemChanged(row)
                            if (previousRowWithSelections != null) {
                                adapter.notifyItemChanged(row - 1)
                            }
                            if (nextRowWithSelections != null) {
                                adapter.notifyItemChanged(row + 1)
                            }
                        }
                    } else {
                        if (!isPostTrip) {
                            hasEdit = true
                        }
                        val selectedActivitySelectionRequests =
                            ArrayList(selectedActivities.filter { selectedActivity ->
                                selectedActivity.id != activity.id
                            })
                        // Removing a guest edits the existing entry in place: its guest id and
                        // pace are removed, and the entry is kept only while guests remain.
                        // Removal shows no dialog and does not touch neighbouring rows.
                        val previousActivity =
                            selectedActivities.find { activity1 -> activity1.id == activity.id }
                        if (previousActivity != null) {
                            if (previousActivity.guestIds.isNotEmpty()) {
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

    /**
     * Removes the given guests from the clashing entries of a same-date neighbouring row and
     * returns the same ActivityData. For a choice other than Full Day, every entry at that time of
     * day, and every Full Day entry unless the choice is Evening, is removed; the first of them is
     * re-added without the guests if any guest remains. For a Full Day choice, every non-Evening
     * entry loses the guests and stays only while guests remain. Example: Morning X [g1, g2],
     * Evening Y [g1], Full Day for g1 gives X [g2] and Y [g1].
     */
    private fun sameDayActivityUpdated(
        guestIds: List<String>,
        currActivity: ActivitySelectionItemRequest,
        activityData: ActivityData
    ): ActivityData {
        // currSelActs is the row's own list, so removeIf and add change the row directly.
        val currSelActs = activityData.selectedActivities
        if (currActivity.daytime != "Full Day") {
            val availableActivity = currSelActs.firstOrNull {
                it.daytime == currActivity.daytime || (currActivity.daytime != "Evening" && it.daytime == "Full Day")
            }
            if (currActivity.daytime == "Evening") {
                currSelActs.removeIf { it.daytime == currActivity.daytime }
            } else {
                currSelActs.removeIf {
                    it.daytime == "Full Day" || it.daytime == currActivity.daytime
                }
            }
            if (availableActivity != null && availableActivity.guestIds.isNotEmpty()) {
                availableActivity.guestIds.removeIf { it in guestIds }
                guestIds.forEach { availableActivity.paces.remove(it) }
                if (availableActivity.guestIds.size > 0) {
                    currSelActs.add(availableActivity)
                }
            }
        } else {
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

    /**
     * Removes the whole activity from the row, for all guests, on the calling thread. It is
     * refused when the cutoff has passed, or, outside post-trip pages, when noDeselectMessage is
     * set without "reached". hasEdit is set whatever isPostTrip is.
     */
    override fun actionUnchecked(row: Int, activity: TripActivity) {
        Log.d(
            this,
            "ActvitySelection",
            "Checking the cutoff of activity selection for ${activity.name} with cutoff ${activity.cutOff}"
        )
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
            // Deselection is refused unless the no-deselect message contains "reached". In that
            // case the freed spot is recorded so one later selection is allowed.
            if (!noDeselectMessage.isNullOrEmpty()) {
                if (!noDeselectMessage.contains("reached")) {
                    adapter.notifyItemChanged(row)
                    showAlert("", activity.noDeselectMessage)
                    return
                }
                val count = tourDeselected.getOrDefault(activity.id!!, 0)
                tourDeselected[activity.id!!] = count + 1
            }
        }
        hasEdit = true
        // Rows that are not ActivityData are left unchanged.
        val rowItem = arrayList[row]
        if (rowItem is ActivityData) {
            val selAct = rowItem.selectedActivities
            rowItem.selectedActivities = ArrayList(
                selAct.filter {
                    it.id != activity.id
                }
            )
            adapter.notifyItemChanged(row)
        }
    }

    /**
     * The pace picked on the pacing row. A change of pace counts as an unsaved edit.
     */
    override fun actionSelected(pacing: String) {
        if (pacing != pacingSelected) {
            hasEdit = true
        }
        pacingSelected = pacing
        // The adapter receives the same pace so it can show it.
        adapter.selectedPacing = pacing
    }

    /**
     * Applies the guests and paces chosen in the guest sheet to the activity opened by
     * openGuestList. The activity's entry in the row is replaced, or dropped when no guest is
     * left, and the chosen guests are taken off clashing selections in this row and in the
     * neighbouring rows of the same date.
     */
    fun actionSelectedGuest(
        oldSelectedGuests: ArrayList<String>,
        selectedGuests: ArrayList<String>,
        pacesSelected: HashMap<String, String>
    ) {
        // Nothing happens unless openGuestList has stored an activity.
        val activity = tripActivitySelected ?: return
        val row = rowSelected
        if (!isPostTrip) {
            hasEdit = true
        }
        val activityData = arrayList[row] as ActivityData
        val listToSelect = ArrayList(activityData.selectedActivities.filter { it.id != activity.id })
        var previousRowWithSelections: ActivityData? = null
        var nextRowWithSelections: ActivityData? = null
        // An empty choice only drops the activity's entry, and the neighbouring rows are
        // untouched.
        if (selectedGuests.isNotEmpty()) {
            val guestIds = ArrayList(selectedGuests)
            // The entry's pace is the last guest's pace, or "REG" if that guest has none, and only
            // the chosen guests' paces are kept. Example: guests [g1, g2] with paces {g1: P, g2:
            // Q, g3: R} give pace Q and paces {g1: P, g2: Q}.
            val activitySelectionRequest = ActivitySelectionItemRequest(
                activity.id!!,
                activity.poiId!!,
                activity.day!!,
                pacesSelected[guestIds.last()] ?: "REG",
                guestIds,
                activity.date!!,
                activity.timeOfDay!!
            )
            activitySelectionRequest.paces = HashMap(pacesSelected.filterKeys { it in guestIds })
            // The guest sheet has already asked for the acceptance of an optional activity.
            if (activity.canSelect == true && activity.type == "OPT" && !activity.acceptMessage.isNullOrEmpty()) {
                activitySelectionRequest.accepted = true
                activitySelectionRequest.acceptMessage = activity.acceptMessage
                activitySelectionRequest.price = activity.sellPrice
            }
            // Same overlap test as actionGuestSelected. Entries left with no guests are dropped.
            for (selectedActivity in ArrayList(listToSelect)) {
                if ((selectedActivity.daytime == activity.timeOfDay) || (selectedActivity.daytime == "Full Day" && activity.timeOfDay != "Evening") || (activity.timeOfDay == "Full Day" && selectedActivity.daytime != "Evening")) {
                    val selectedActivitySelectionRequest = selectedActivity.clone()
                    selectedActivitySelectionRequest.guestIds.removeAll(guestIds)
                    guestIds.forEach { selectedActivitySelectionRequest.paces.remove(it) }
                    listToSelect.remove(selectedActivity)
                    if (selectedActivitySelectionRequest.guestIds.isNotEmpty()) {
                        listToSelect.add(selectedActivitySelectionRequest)
                    }
                }
            }
            listToSelect.add(activitySelectionRequest)
            // Neighbouring rows count only when they share this row's date and hold selections.
            if (row > 0) {
                val previousData = arrayList[row - 1] as ActivityData
                if (previousData.activities.first().date == activityData.activities.first().date && previousData.selectedActivities.isNotEmpty()) {
                    previousRowWithSelections = previousData
                    arrayList[row - 1] = sameDayActivityUpdated(guestIds, activitySelectionRequest, previousData)
                }
            }
            if (row < arrayList.size - 1) {
                val nextData = arrayList[row + 1] as ActivityData
                if (nextData.activities.first().date == activityData.activities.first().date && nextData.selectedActivities.isNotEmpty()) {
                    nextRowWithSelections = nextData
                    arrayList[row + 1] = sameDayActivityUpdated(guestIds, activitySelectionRequest, nextData)
                }
            }
        }
        activityData.selectedActivities = listToSelect
        // The refresh is posted to the UI thread and covers each neighbour that was changed.
        runOnUiThread {
            adapter.notifyItemChanged(row)
            if (previousRowWithSelections != null) {
                adapter.notifyItemChanged(row - 1)
            }
            if (nextRowWithSelections != null) {
                adapter.notifyItemChanged(row + 1)
            }
        }
    }

    /**
     * Remembers the row and activity for the sheet's later results, then shows a
     * GuestSheetFragment with every guest of the booking, the current guests and paces, the
     * excluded guest ids and a message. booking.guests must be non-null. Each caller here runs it
     * inside runOnUiThread.
     */
    private fun openGuestList(
        row: Int,
        activity: TripActivity,
        guids: ArrayList<String>,
        paces: HashMap<String, String>,
        pacesAvailable: String?,
        editable: Boolean = true,
        excluded: ArrayList<String> = arrayListOf(),
        nonSelectMessage: String = ""
    ) {
        Log.i(this, BrBaseActivity.LOG_TAG, "Show Menu Popup")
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
        // Works on the row and activity stored by openGuestList, so a sheet must have been opened
        // first.
        val activityData = arrayList[rowSelected] as ActivityData
        val activitiesNonSelectables = activityData.activities.filter {
            it.canSelect == false && it.nonSelectMessage != null
        }
        // With no non-selectable activity carrying a nonSelectMessage in the row, the result is
        // the current activity id with an empty message.
        if (activitiesNonSelectables.isNotEmpty()){

            val activitiesNonSelectablesMap = activitiesNonSelectables.map { item ->
                item.id!!
            }
            val activitiesSelected = activityData.selectedActivities.filter {
                it.id in activitiesNonSelectablesMap
            }

            val activityOutOfCapacity = activitiesSelected.firstOrNull { it.id == tripActivitySelected!!.id!! }
            val countOutOfCapacity = tourDeselected.getOrDefault(tripActivitySelected!!.id!!, 0)
            // The current activity is itself such a tour and has no selection here. Selecting it
            // is refused with its message unless a freed spot is recorded.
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
            // Looks for a selection on those tours that holds the guest at the current time of day
            // or at Full Day. That tour then replaces the current activity for the rest of the
            // method.
            if (activitiesSelected.isNotEmpty()){
                var activityOutOfCapacityCurrent: TripActivity = tripActivitySelected!!
                var isGuestSelected = false
                for(act in activitiesSelected) {
                    if (act.guestIds.contains(selectedGuest) && (act.daytime == tripActivitySelected!!.timeOfDay || act.daytime == "Full Day")) {
                        isGuestSelected = true
                        activityOutOfCapacityCurrent = activitiesNonSelectables.first { act.id == it.id!! }
                        break
                    }
                }

                val activityNotSelectableMessage = activityOutOfCapacityCurrent.nonSelectMessage

                if (activityNotSelectableMessage != null) {
                    // Example: g1 on tour T in the Morning, T's message contains "reached", and
                    // the sheet was opened for a Morning activity. tourDeselected[T] goes from 0
                    // to 1 and the result is (T, "Selected"). Without "reached", the result
                    // carries T's message instead.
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
                        // The guest is not on such a tour. A recorded freed spot for the current
                        // activity is used up and the message is empty; without one, the message
                        // is returned. This branch does not read select.
                        val selectedDeselected = tourDeselected.getOrDefault(activityOutOfCapacityCurrent.id!!, 0)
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
                // No selections on those tours: a select uses up one freed spot for the current
                // activity, if any.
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
     * Gives back one freed spot of the tour. When none is recorded, the count stays at zero and no
     * entry is created.
     */
    fun actionRemoveCapacitySelected(tourId: String){
        val countRemoveNonSelected = tourDeselected.getOrDefault(tourId, 0)
        if(countRemoveNonSelected>0){
            tourDeselected[tourId] = countRemoveNonSelected - 1
        }
    }

}
