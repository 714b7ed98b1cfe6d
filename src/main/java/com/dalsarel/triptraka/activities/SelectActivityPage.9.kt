/*
 * Shows a booking's activities grouped by date in an expandable list and lets the user change
 * which guests attend each activity by long-pressing a row. A long press stores the chosen
 * TripActivity and row index, then opens one of several dialogs. Some dialog results become JSON
 * payloads from doActivitySelection that are posted to the API service with this activity as
 * listener. Guest-chooser results come back through actionSelectedGuest, which edits the day's
 * selectedActivities in memory and refreshes the affected rows. Most steps run in GlobalScope
 * coroutines, and view work is sent back with runOnUiThread.
 */
package com.dalsarel.triptraka.activities

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.BaseApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseActivity
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.adapters.ExpandableRecyclerAdapter
import com.dalsarel.triptraka.dialogs.ActivityDialog
import com.dalsarel.triptraka.dialogs.ActivitySelectGuestsPage
import com.dalsarel.triptraka.dialogs.AlertDialog
import com.dalsarel.triptraka.dialogs.TripComponentActionDialog
import com.dalsarel.triptraka.helpers.ConstantObjects
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Requests
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.interfaces.AlertClickListener
import com.dalsarel.triptraka.interfaces.OnActionSelectedListener
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.ActivitySelectionRequest
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.TripActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements two listener interfaces, so dialogs can call back into it: actionSelectedGuest
 * receives guest choices, and actionSelected(pacing) receives the chosen pace; the guest chooser
 * gets this instance at setPaceSelectionListener.
 */
class SelectActivityPage : BrBaseRecyclerActivity(), OnActivitySelectionResponseListener, OnPacingResponseListener {
    /**
     * Assigned in onCreate before any handler can read it; if the intent extra is missing or not a
     * BookingData, an empty BookingData is used instead.
     */
    private lateinit var booking: BookingData
    /**
     * Becomes true when actionSelectedGuest applies a selection or when a pace different from the
     * stored one arrives.
     */
    var hasEdit = false
    private var isPostTrip = false
    /**
     * Set by the long-click handler and read later by dialog callbacks, so it always refers to the
     * most recently long-pressed activity.
     */
    var tripActivitySelected: TripActivity? = null
    /**
     * Index into arrayList of the long-pressed date group; actionSelectedGuest uses it and its
     * neighbours rowSelected - 1 and rowSelected + 1.
     */
    var rowSelected = 0
    /**
     * Starts empty, so the first non-empty pace always counts as a change in
     * actionSelected(pacing).
     */
    private var pacingSelected = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        run {
            // Clearing first keeps a repeated onCreate from appending the same date groups twice.
            arrayList.clear()
            booking = intent.getSerializableExtra(ConstantObjects.EXTRA_CALLER_BOOKING) as? BookingData ?: BookingData()
            if(!booking.activities.isNullOrEmpty()) {
                // groupBy keeps dates in order of first appearance; activities dated D1, D2, D1
                // give a D1 group with two items followed by a D2 group.
                val activities = booking.activities!!.groupBy {it.date}
                for (activity in activities) {
                    val activityDataByDate = ActivityData()
                    val activitiesForDate = activity.value
                    if (activitiesForDate.isNotEmpty()) {
                        activityDataByDate.activities = activitiesForDate
                        arrayList.add(activityDataByDate)
                    }
                }
                // The list and adapter are set up only when the booking has activities; with none,
                // this block is skipped.
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView.setHasFixedSize(true)
                adapter = ExpandableRecyclerAdapter(arrayList)
                adapter.isExpandHeader = true
                adapter.actionLayoutResource = R.layout.row_activity_selection
                adapter.headerLayoutResource = R.layout.activity_date_heading
                // group indexes arrayList; obj supplies hasEdit and childPosition, the index of
                // the pressed activity inside that group's activities.
                adapter.setOnExpandableLongItemClickListener { parent, view, group, obj ->
                    Log.i(this@SelectActivityPage,"Inside OnLong Item ",arrayList[group].toString())
                    Log.i(this@SelectActivityPage,"Header ",group.toString())
                    // Editing is only offered before the trip and only for rows marked hasEdit;
                    // every other press goes to the else branch at the end.
                    if (!isPostTrip && obj.hasEdit) {
                        rowSelected = group
                        val hasDayItemsSelected = arrayList[group] as ActivityData
                        // A day that already has selections needs a confirmation first; confirming
                        // opens the guest chooser, whose result returns through
                        // actionSelectedGuest.
                        if (hasDayItemsSelected.selectedActivities.isNotEmpty()) {
                            // Stored before the dialog opens so the later callback can read it
                            // together with rowSelected.
                            tripActivitySelected = hasDayItemsSelected.activities[obj.childPosition]
                            this@SelectActivityPage.runOnUiThread {
                                val activityAlertDialog = AlertDialog().newInstance(hasDayItemsSelected).apply {
                                    alertTitle = ""
                                    alertMessage = "Do you want to edit activity selection for this day?"
                                    isSingleBtn = false
                                    setAlertClickListener(object : AlertClickListener {
                                        override fun positiveBtnAction(dialog: DialogFragment) {
                                            // The chooser gets the day, its row index, the booking
                                            // and the day's additionalInfo.
                                            val guestChooserDialog = ActivitySelectGuestsPage().newInstance(
                                                hasDayItemsSelected,
                                                rowSelected,
                                                booking,
                                                hasDayItemsSelected.additionalInfo).apply{
                                                setPaceSelectionListener(this@SelectActivityPage)
                                            }
                                            guestChooserDialog.show(
                                                supportFragmentManager,
                                                ActivitySelectGuestsPage::class.java.name
                                            )
                                        }
                                    })
                                }
                                BaseActivity.showAlert(activityAlertDialog,this@SelectActivityPage)
                            }
                        } else {
                            // The day has no selections yet, so the pressed activity is handled
                            // directly.
                            val activitySelected = arrayList.get(group) as ActivityData
                            // True when the booking's additional info for this day's date has "AD"
                            // at index 14; otherwise the day's own additionalInfo is checked at
                            // the same index.
                            val activity =
                                if(booking.getActivitiesAdditionalInfo(activitySelected.activities.first().date)!!.getOrNull(14) == "AD") true else activitySelected.additionalInfo?.getOrNull(14) == "AD"
                            // With that flag set on a booking that is not a round trip, the press
                            // is ignored.
                            if (!booking.isRoundTrip() && activity) {
                                return@setOnExpandableLongItemClickListener
                            }
                            tripActivitySelected = activitySelected.activities[obj.childPosition]
                            if(tripActivitySelected != null) {
                                // A selectable optional activity with no accept message must first
                                // collect a reason; showSelectReasonDialog calls actionSelected
                                // itself, hence the return.
                                if (tripActivitySelected!!.canSelect == true &&
                                    tripActivitySelected!!.type == "OPT" &&
                                    (tripActivitySelected!!.acceptMessage == null ||
                                            tripActivitySelected!!.acceptMessage!!.isEmpty()
                                    )
                                ) {
                                    showSelectReasonDialog(tripActivitySelected,
                                        booking,
                                        activitySelected,
                                        group)
                                    return@setOnExpandableLongItemClickListener
                                } else if (tripActivitySelected!!.type == "OPT") {
                                    GlobalScope.launch {
                                        val viewType = activitySelected.activities[obj.childPosition].viewType ?: 0
                                        val activityTime = activitySelected.activities[obj.childPosition].time
                                        if (viewType == 12) {
                                            val viewTypeAdd = activityTime!!.getDivider1() ?: ""
                                            if(viewTypeAdd.isNotEmpty()) {
                                                Log.d(this@SelectActivityPage,"ViewTypeAd",viewTypeAdd)
                                                runOnUiThread {
                                                    Utils.showAlert(this@SelectActivityPage,
                                                        BaseApplication.getConstant(this@SelectActivityPage)
                                                            .getActivityDescriptionText(viewTypeAdd!!), "",null, true)
                                                }
                                            }
                                        }
                                    }
                                }
                                Log.i(this@SelectActivityPage,"Inside On Action Selected","NoErrors")
                                // This runs for the other branches above, including after the
                                // description alert has been queued.
                                actionSelected(tripActivitySelected!!, booking, activitySelected, group)
                            }
                        }
                    } else {
                        // A post-trip press on an editable row gets a refusal; all remaining
                        // presses go to the base class header handling.
                        if (isPostTrip && obj.hasEdit) {
                            this@SelectActivityPage.runOnUiThread {
                                BaseActivity.showAlert(this@SelectActivityPage,
                                    "Sorry, you cannot edit activity selection for post Trip.")
                            }
                        } else super.onHeaderLongClick(parent, view, group, obj)
                    }
                }
            }

        }
    }

    /**
     * Builds the reason prompt on the UI thread. On confirm, it writes the typed answer into the
     * shared TripActivity as acceptMessage and sets its price to 0.0 before continuing to
     * actionSelected.
     */
    private fun showSelectReasonDialog(tripActivitySelected: TripActivity?,
                                       booking: BookingData?,
                                       activitySelected: ActivityData,
                                       group: Int) {
        GlobalScope.launch {
            runOnUiThread {
                val alertDialog = AlertDialog().newInstance("Why would you like to attend this activity?",booking).apply {
                    alertTitle = ""
                    alertMessage = "Please add a reason and preference time"
                    isSingleBtn = false
                    setAlertClickListener(object : AlertClickListener {
                        override fun positiveBtnAction(dialog: DialogFragment) {
                            // This changes the same object held in the day's activities and in
                            // tripActivitySelected, so the new message and price stay on it after
                            // the dialog closes.
                            tripActivitySelected?.apply {
                                acceptMessage = (dialog as AlertDialog).alertAnswer
                                price = 0.0
                            }
                            actionSelected(tripActivitySelected!!,booking!!,activitySelected,group)
                        }
                    })
                }
                BaseActivity.showAlert(alertDialog,this@SelectActivityPage)
            }
        }
    }

    /**
     * Shows the guest / time slot chooser for the selected activity and submits the selection.
     */
    private fun actionSelected(currentItem: TripActivity,booking:BookingData,obj: ActivityData,rowSelected:Int) {
        // Chooses between two dialogs depending on the day's slots, then posts one or more
        // selection payloads.
        GlobalScope.launch {
            Log.i(this@SelectActivityPage,"Inside Action Selected",booking.guests.toString())
            val selectedItem = currentItem
            // A day whose activities have slots [1, 2] uses ActivityDialog; a day with slots [2,
            // 2] uses TripComponentActionDialog.
            val hasMorningSlot = obj.activities.filter { it.slot == 1 }
            if (hasMorningSlot.isNotEmpty()) {
                Log.i(this@SelectActivityPage,"Inside Action Selected Morning Activity Selected",booking.guests.toString())
                val activityAlertDialog =
                    (ActivityDialog().newInstance(booking, obj).apply {
                        setOnActionSelectedListener(object : OnActionSelectedListener {
                            override fun actionSelected(
                                currentItem: Any,
                                guestSelected: java.util.ArrayList<String>?,
                                tripStyle: Any?,
                            ) {
                                Log.i(
                                    this@SelectActivityPage,
                                    "Data Afterwards",
                                    "Dialog Closed Here $currentItem"
                                )
                                // The dialog's item is read as a time string; any other type
                                // becomes null, and doActivitySelection then takes the new entry's
                                // daytime from booking.getSlot for the remaining guests.
                                val timeSelected = currentItem as? String
                                GlobalScope.launch {
                                    // All booking guests are selected, or only the lead guest when
                                    // the guest list is empty.
                                    val guests =
                                        booking.guests!!.ifEmpty { arrayListOf(booking.leadGuest) }
                                            .toMutableList()
                                    // send is false, so the payload is returned and posted here;
                                    // the response is delivered to this activity as listener.
                                    val requestPayload = doActivitySelection(obj, selectedItem, timeSelected, guests, false)
                                    Log.i(this@SelectActivityPage,"Inside Action Selected Morning Activity Selected",requestPayload.toString())
                                    BaseApplication.getAPIService(this@SelectActivityPage).apiCall(
                                        this@SelectActivityPage,
                                        this@SelectActivityPage, requestPayload,
                                        Requests.REQ_ACTIVITY_SELECTION, 0, true
                                    )
                                }
                            }
                        })
                    })
                BaseActivity.showAlert(activityAlertDialog, this@SelectActivityPage)
            } else {
                // The dialog gets the adapter's item count, the screen height and the row index
                // for sizing.
                val actionSelected = TripComponentActionDialog().newInstance(currentItem,booking,obj).apply {
                    setViewMeasurements(this@SelectActivityPage.adapter.itemCount,
                        Utils.getScreenHeight(this@SelectActivityPage),rowSelected)
                }
                actionSelected.setOnComponentSelectionListener(object : TripComponentActionDialog.TripComponentSelectionListener {
                        override fun onActionSelected(type: TripComponentActionDialog.Companion.ActionType, value: Any?) {
                            when (type) {
                                // value is the guest list, and the time of day comes from the
                                // booking slot for those guests.
                                TripComponentActionDialog.Companion.ActionType.EveningActivityGuest -> {
                                    GlobalScope.launch {
                                        val guests = value as java.util.ArrayList<String>
                                        val requestPayload = doActivitySelection(obj, currentItem, booking.getSlot(value).timeOfDay, guests)
                                        Log.i(this@SelectActivityPage,"TypeChecking:","Selected $value.Payloadd $requestPayload")
                                        BaseApplication.getAPIService(this@SelectActivityPage).apiCall(
                                            this@SelectActivityPage,
                                            this@SelectActivityPage, requestPayload,
                                            Requests.REQ_ACTIVITY_SELECTION, 0, true
                                        )
                                    }
                                }
                                // value maps G0 to morning guests and G1 to evening guests, and
                                // each non-empty list is posted as a separate request; for example
                                // G0=[a], G1=[] posts only one Morning request.
                                TripComponentActionDialog.Companion.ActionType.FDActivityGuest -> {
                                    GlobalScope.launch {
                                        val guests = (value as Map<String, java.util.ArrayList<String>>)
                                        if (guests["G0"]?.isNotEmpty() == true) {
                                            val requestPayload = doActivitySelection(obj, currentItem, "Morning", guests["G0"]!!, false)
                                            BaseApplication.getAPIService(this@SelectActivityPage)
                                                .apiCall(
                                                    this@SelectActivityPage,
                                                    this@SelectActivityPage,
                                                    requestPayload,
                                                    Requests.REQ_ACTIVITY_SELECTION,
                                                    0, true)
                                        }
                                        if (guests["G1"]?.isNotEmpty() == true) {
                                            doActivitySelection(obj, currentItem, "Evening", guests["G1"]!!, false).also {
                                                BaseApplication.getAPIService(this@SelectActivityPage).apiCall(this@SelectActivityPage, this@SelectActivityPage,it, Requests.REQ_ACTIVITY_SELECTION, 0, true)
                                            }
                                        }
                                    }
                                }
                                TripComponentActionDialog.Companion.ActionType.None -> {
                                    // do nothing
                                }
                            }
                        }
                    }
                )
                BaseActivity.showAlert(actionSelected, this@SelectActivityPage)
            }
            Log.i(this@SelectActivityPage, "Inside Action Selected","After")
        }
    }

    /**
     * Builds the day's full selection request. Existing entries whose daytime equals timeSelected
     * take their guestIds from TripActivity.moveGuestToAlreadySelected; other entries are kept as
     * they are. Guests not found in any resulting entry are added as a new entry for currentItem.
     * The activities list of obj must not be empty, since day comes from its first element.
     */
    private fun doActivitySelection(
        obj: ActivityData,
        currentItem: TripActivity,
        timeSelected: String?,
        guests: MutableList<String>,send: Boolean = false
    ):JSONObject {
        Log.i(this, "Inside Action Selected", "After")
        val guestsSelected = guests.toMutableList()// Copy list
        val updatedMap = obj.selectedActivities.map { request ->
            val ge =
                request.daytime
            // The helper gets the working copy of guests, so the remaining-guest check below uses
            // whatever that list holds after every matching entry is processed.
            val modifiedRequest = if (ge == timeSelected) {
                TripActivity.moveGuestToAlreadySelected(
                    guestsSelected,
                    request
                )
            } else {
                request
            }
            // Each entry is rebuilt with the day of the group's first activity; a null poiId
            // becomes an empty string and daytime is kept.
            ActivitySelectionItemRequest(
                id = request.id,
                poiId = request.poiId ?: "",
                day = obj.activities[0].day,
                type = request.type,
                guestIds = modifiedRequest.guestIds,
                date = request.date,
                daytime = ge,
                price = request.price,
                acceptMessage = request.acceptMessage, // Keep null if not mapped
                isSplitActivity = request.isSplitActivity,
                parentPoiId = request.parentPoiId,
                splitType = request.splitType
            )
        }.toMutableList()

// Map remaining guests (not yet selected) into a new request
        val selectedGuestIds = updatedMap.flatMap { it.guestIds }.toSet()
        // For example, an existing Evening entry [a] with timeSelected Morning stays unchanged;
        // for guests [a, b], a already appears, so only b goes into the new entry.
        val remainingGuests = guestsSelected.filter { it !in selectedGuestIds }

        // When every guest already appears in some entry, no entry is added for currentItem.
        if (remainingGuests.isNotEmpty()) {
            updatedMap.add(
                ActivitySelectionItemRequest(
                    id = currentItem.id,
                    poiId = currentItem.poiId ?: "",
                    day = obj.activities[0].day,
                    type = currentItem.type,
                    guestIds = ArrayList(remainingGuests),
                    date = currentItem.date,
                    daytime = timeSelected
                        ?: booking.getSlot(remainingGuests).timeOfDay
                        ?: "",
                    price = currentItem.sellPrice,
                    acceptMessage = currentItem.acceptMessage,
                    isSplitActivity = currentItem.isSplitActivity,
                    parentPoiId = currentItem.parentPoiId,
                    splitType = currentItem.splitType
                )
            )
        }
        // One request covers the whole day: its day number plus every entry, old and new.
        val payloadSelectedGuest = ActivitySelectionRequest(
            obj.activities[0].day,
            ArrayList(updatedMap)
        )
       val requestPayload = payloadSelectedGuest.toJSONObject()
        // With send false, the caller gets the payload and posts it. With send true, the payload
        // is posted here and an empty JSONObject is returned, so callers get nothing to reuse.
        if(!send) return requestPayload
        BaseApplication.getAPIService(this)
            .apiCall(
                this,
                this,
                requestPayload,
                Requests.REQ_ACTIVITY_SELECTION,
                0,true)
        return JSONObject()
    }

    /**
     * Applies the guests chosen for the selected activity to the selected day and
     * removes them from overlapping activities on the same and neighbouring days.
     */
    override fun actionSelectedGuest(
        oldSelectedGuest: ArrayList<String>,
        selectedGuests: ArrayList<String>,
        pacesSelected: HashMap<String, String>
    ) {
        // Runs in a coroutine; changes to the adapter's views are made inside runOnUiThread.
        GlobalScope.launch {
            Log.i(this@SelectActivityPage, "SelectedGuests",
                "Old selected $oldSelectedGuest - New Selected $selectedGuests - paces: $pacesSelected")
            // Needs the activity stored by the last long press; without one there is nothing to
            // apply.
            if (isPostTrip) return@launch
            if (tripActivitySelected == null) return@launch
            if (!isPostTrip) {
                // An activity that cannot be selected shows its message and redraws its row so the
                // press has no effect. Messages that contain "reached" are skipped here, and the
                // selection goes ahead.
                if (!tripActivitySelected!!.nonSelectMessage.isNullOrEmpty() &&
                    tripActivitySelected!!.canSelect == false &&
                    !tripActivitySelected!!.nonSelectMessage!!.contains("reached")
                ) {
                    runOnUiThread {
                        this@SelectActivityPage.showAlert("", tripActivitySelected!!.nonSelectMessage!!)
                        adapter.notifyItemChanged(rowSelected)
                    }
                    return@launch
                }
            }
            hasEdit = true
            // These fields are read with !!, so the selected activity must have all of them set.
            val poiId = tripActivitySelected!!.poiId!!
            val day = tripActivitySelected!!.day!!
            val id = tripActivitySelected!!.id!!
            val timeOfDay = tripActivitySelected!!.timeOfDay!!
            val date = tripActivitySelected!!.date!!
            val data = arrayList[rowSelected] as ActivityData
            // The new entry starts with type "REG" and no guests; guests and paces are filled in
            // only when some were chosen.
            val request = ActivitySelectionItemRequest(id, poiId, day, "REG", ArrayList(), date, timeOfDay)
            if (selectedGuests.isNotEmpty()) {
                var previousDay: ActivityData? = null
                var nextDay: ActivityData? = null
                // A neighbouring group takes part only if its first activity has the same date as
                // this group's first activity and it already has selections.
                if (rowSelected > 0) {
                    val previous = arrayList[rowSelected - 1] as ActivityData
                    if (previous.activities.first().date == data.activities.first().date &&
                        previous.selectedActivities.isNotEmpty()
                    ) {
                        previousDay = previous
                    }
                }
                if (rowSelected + 1 < arrayList.size) {
                    val next = arrayList[rowSelected + 1] as ActivityData
                    if (next.activities.first().date == data.activities.first().date &&
                        next.selectedActivities.isNotEmpty()
                    ) {
                        nextDay = next
                    }
                }
                val guestIds = ArrayList<String>()
                guestIds.addAll(selectedGuests)
                request.guestIds = guestIds
                request.paces = pacesSelected
                // A selectable optional activity with an accept message passes that message and
                // its sellPrice to the request.
                if (tripActivitySelected!!.canSelect == true &&
                    tripActivitySelected!!.type == "OPT" &&
                    tripActivitySelected!!.acceptMessage != null
                ) {
                    request.acceptMessage = tripActivitySelected!!.acceptMessage!!
                    request.price = tripActivitySelected!!.sellPrice
                }
                var updatedSelection = ArrayList<ActivitySelectionItemRequest>()
                // Default starting point: the day's selections minus any earlier entry for this
                // same activity id.
                updatedSelection.addAll(data.selectedActivities.filter { it.id != tripActivitySelected!!.id!! })
                if (this@SelectActivityPage::booking.isInitialized) {
                    if (!booking.guests.isNullOrEmpty()) {
                        // When every booking guest joins, overlapping entries are dropped
                        // completely. A Morning activity removes Morning and Full Day entries, an
                        // Evening activity removes only Evening entries, and a Full Day activity
                        // keeps only Evening entries. These filters start again from
                        // data.selectedActivities.
                        if (selectedGuests.size == booking.guests!!.size) {
                            // Every guest joins this activity: drop the overlapping time slots
                            if (tripActivitySelected!!.timeOfDay != "Full Day") {
                                if (tripActivitySelected!!.timeOfDay == "Evening") {
                                    updatedSelection = ArrayList(data.selectedActivities.filter {
                                        it.daytime != tripActivitySelected!!.timeOfDay
                                    })
                                } else {
                                    updatedSelection = ArrayList(data.selectedActivities.filter {
                                        it.daytime != tripActivitySelected!!.timeOfDay && it.daytime != "Full Day"
                                    })
                                }
                            } else {
                                updatedSelection = ArrayList(data.selectedActivities.filter { it.daytime == "Evening" })
                            }
                        } else {
                            // Only some guests join: remove them from the overlapping activities
                            val currentSelection = ArrayList<ActivitySelectionItemRequest>()
                            currentSelection.addAll(updatedSelection)
                            // Loops over a snapshot because updatedSelection has entries removed
                            // and added inside the loop.
                            for (item in currentSelection) {
                                val overlaps = item.daytime == tripActivitySelected!!.timeOfDay ||
                                        (item.daytime == "Full Day" && tripActivitySelected!!.timeOfDay != "Evening") ||
                                        (tripActivitySelected!!.timeOfDay == "Full Day" && item.daytime != "Evening")
                                if (!overlaps) continue
                                // For example, with a Morning activity and selected guests [a], a
                                // Full Day entry [a, b] is replaced by a clone holding [b]; a
                                // clone left with no guests is dropped.
                                val updatedItem = item.clone_2()
                                for (guestId in item.guestIds) {
                                    if (selectedGuests.contains(guestId)) {
                                        Log.d(this@SelectActivityPage, "SELECTEDDREMOVE", guestId)
                                        updatedItem.guestIds.remove(guestId)
                                    }
                                }
                                updatedSelection.remove(item)
                                if (updatedItem.guestIds.isNotEmpty()) {
                                    updatedSelection.add(updatedItem)
                                }
                            }
                        }
                        // The new request is added last, and the day's list is replaced as a
                        // whole.
                        updatedSelection.add(request)
                        data.selectedActivities = updatedSelection
                        // Neighbouring groups lose the selected guests from their entries and
                        // receive their own copy of the new request.
                        if (previousDay != null) {
                            arrayList[rowSelected - 1] = sameDayActivityUpdated(selectedGuests, request, previousDay!!)
                        }
                        if (nextDay != null) {
                            arrayList[rowSelected + 1] = sameDayActivityUpdated(selectedGuests, request, nextDay!!)
                        }
                        // Only rows whose data changed are redrawn, and this is done on the UI
                        // thread.
                        runOnUiThread {
                            adapter.notifyItemChanged(rowSelected)
                            if (previousDay != null) {
                                adapter.notifyItemChanged(rowSelected - 1)
                            }
                            if (nextDay != null) {
                                adapter.notifyItemChanged(rowSelected + 1)
                            }
                        }
                    }
                }
            } else {
                // With no guests chosen, the activity is simply removed from the day's selections.
                val remainingActivities = ArrayList(data.selectedActivities.filter { it.id != tripActivitySelected!!.id!! })
                Log.i(this@SelectActivityPage, "NewGuest", remainingActivities.toString())
                data.selectedActivities = remainingActivities
                runOnUiThread {
                    adapter.notifyItemChanged(rowSelected)
                }
            }
        }
    }

    /**
     * Initializes the XML Content layout
     */
    override fun contentLayoutResource(): Int {
        return R.layout.content_activity_selection
    }

    /**
     * Changes obj in place and returns it. A clone of each entry loses the selected guests, and
     * clones left empty are dropped. Entries with the new request's id are removed, and a clone of
     * the request is added. For example, X[a,b] and Y[c] with selected [a,c] and request Z[a,c]
     * become X[b] and Z[a,c].
     */
    private fun sameDayActivityUpdated(selectedGuests: List<String>,
                                       newRequest: ActivitySelectionItemRequest,
                                       obj: ActivityData): ActivityData {
        // Keep a copy of original guest IDs from newRequest (activity being updated)
        val originalNewRequestGuestIds = newRequest.guestIds.toList()

        obj.selectedActivities = ArrayList(obj.selectedActivities.mapNotNull { origin ->
            val originCopy = origin.clone_2()
            // Remove guestIds matching selectedGuests
            originCopy.guestIds.removeAll(selectedGuests)

            if (originCopy.guestIds.isNotEmpty()) {
                originCopy
            } else {
                null
            }
        })

        // Remove existing activities with the same ID as the new request
        obj.selectedActivities.removeIf { it.id == newRequest.id }

        // Create new entry with only the original guestIds of newRequest (activity being updated)
        val activityToBeAdded = newRequest.clone_2().apply {
            // The clone's guestIds are reset to the captured ids so they match the request as it
            // was when this method was called.
            guestIds.clear()
            guestIds.addAll(originalNewRequestGuestIds)
        }

        obj.selectedActivities.add(activityToBeAdded)

        // Return the updated activity data
        return obj
    }

    /**
     * Pacing callback: a pace that differs from the stored one marks the page as edited; for
     * example, "Slow" arriving after "" sets hasEdit.
     */
    override fun actionSelected(pacing: String) {
        Log.i(this,"PacingSelected",pacing)
        if(pacing != pacingSelected) { hasEdit = true }
        pacingSelected = pacing
    }
}
