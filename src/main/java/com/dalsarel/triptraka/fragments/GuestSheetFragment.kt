/*
 * Shows a bottom sheet where the user picks which guests join the trip activity currently chosen
 * on SelectActivityPage, and a pace for each guest. newInstance packs the guests, the current
 * selection, the paces and the lock rules into arguments, and onCreateView reads them back into
 * fields that it also hands to BrRecyclerAdapter. A row tap goes to onItemClickListener. Locked
 * guests get a message dialog. Deselection is applied at once. Selection runs the host's accept,
 * waiver and pace dialogs on a background coroutine, then applies the list changes on the UI
 * thread. Changes and the Done button report the old and new selection and the paces back through
 * actionSelectedGuest.
 */
package com.dalsarel.triptraka.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.activities.SelectActivityPage
import com.dalsarel.triptraka.adapters.BrRecyclerAdapter
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.interfaces.OnChangePaceListener
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.BrTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Handles adapter row taps (RecyclerItemClickListener), the Done button (View.OnClickListener) and
 * pace-change requests from a row (OnChangePaceListener).
 */
class GuestSheetFragment : BottomSheetDialogFragment(), RecyclerItemClickListener,
    View.OnClickListener, OnChangePaceListener {
    private var onClickListener: View.OnClickListener? = null
    /**
     * Row data for the adapter; it is handed over while empty and filled with the guests
     * afterwards in onCreateView.
     */
    private var arrayList = ArrayList<Any>()
    var guests = ArrayList<Guest>()
    var isPaceDialogShow = false
    var selectionEnabled = true
    /**
     * Guest ids that are currently selected; the same list is given to the adapter and passed to
     * the host page.
     */
    private var selectedGuests = ArrayList<String>()
    private var disabledGuests = ArrayList<String>()
    /**
     * Snapshot of the selection taken before the latest change. It starts as a copy of the
     * "selected" argument, so pressing Done without changes reports two equal lists.
     */
    private var oldSelectedGuests = ArrayList<String>()
    /**
     * When non-empty and not containing "reached", tapping a guest in disabledGuests shows this
     * text instead of toggling the guest.
     */
    private var nonDeselectMessage = ""
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BrRecyclerAdapter
    /**
     * Maps guest id to the chosen pace; a guest's entry is dropped when that guest is deselected.
     */
    var pacesSelected = HashMap<String, String>()
    var activityCanSelect = true
    private lateinit var mainContext: Context

    override fun onAttach(context: Context) {
        // Stored before super.onAttach; onCreateView later uses it to build the adapter and the
        // layout manager.
        mainContext= context

        super.onAttach(context)

        try {
            // Attaching throws ClassCastException with a readable message when the host activity
            // does not implement View.OnClickListener.
            onClickListener = activity as View.OnClickListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString() + " must implement OnClickListener "
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view: View? = null
        // inflate the layout containing bottom sheet view
        view = inflater.inflate(R.layout.content_select_activity_guests, container)
        val done = view!!.findViewById<BrButton>(R.id.btn_done)
        val select = view.findViewById<BrTextView>(R.id.lbl_selectbelow)
        recyclerView = view.findViewById(R.id.recycler_view)

        // These arguments are required, and the !! throws if newInstance did not set them;
        // "pacesAvailable" is optional.
        selectedGuests = requireArguments().getStringArrayList("selected")!!
        disabledGuests = requireArguments().getStringArrayList("disabledGuests")!!
        nonDeselectMessage = requireArguments().getString("deselectMessage")!!
        // A separate copy, so that later changes to selectedGuests do not also change the old
        // snapshot.
        oldSelectedGuests = ArrayList(requireArguments().getStringArrayList("selected")!!)
        guests = requireArguments().getParcelableArrayList("guests")!!
        selectionEnabled = requireArguments().getBoolean("enabled")
        val available = arguments?.getString("pacesAvailable")

        adapter = BrRecyclerAdapter(mainContext)
        adapter.guestSelectable = true
        adapter.selectedGuests = selectedGuests
        // A message containing "reached" is treated as a capacity notice, not a lock, so no row is
        // shown as disabled in that case.
        val finalDisabledGuests = if (nonDeselectMessage.contains("reached")) {
            ArrayList()
        } else {
            disabledGuests
        }
        adapter.disabledGuests = finalDisabledGuests
        // newInstance stores each pace as a top-level argument keyed by guest id, so only keys
        // that match a listed guest are read back.
        for (guest in guests) {
            if (requireArguments().containsKey(guest.id)) {
                pacesSelected[guest.id!!] = requireArguments().getString(guest.id!!)!!
            }
        }
        adapter.paceSelected = pacesSelected
        recyclerView.layoutManager = LinearLayoutManager(mainContext)
        recyclerView.adapter = adapter
        adapter.arrayList = arrayList
        adapter.recyclerItemClickListener = this
        adapter.onChangePaceListener = this

        arrayList.addAll(guests)

        if (!selectionEnabled) {
            select.visibility = View.GONE
        }
        done.setOnClickListener(this)

        // Only the number of keys matters here. For example, {"a":"1","b":"2"} gives 2 entries,
        // which turns on the pace picker; a single key leaves it off.
        if (available != null) {
            // The pace picker is only offered when more than one pace is available
            val data = JSONObject(available)
            val firstMap = HashMap<String, String>()
            val keys = data.keys()
            while (keys.hasNext()){
                val key = keys.next()
                firstMap[key] = data.getString(key)
            }
            isPaceDialogShow = firstMap.size > 1
            adapter.paceSelectable = isPaceDialogShow
        }
        return view
    }

    /**
     * Ignored entirely when selection is disabled; position indexes guests, which matches the
     * order of the rows.
     */
    override fun onItemClickListener(view: View?, position: Int) {
        if (selectionEnabled) {
            val guest = guests[position]
            val activityBig = activity
            // A locked guest cannot be toggled; the dialog's OK button only logs the event.
            if (nonDeselectMessage.isNotEmpty()
                && !nonDeselectMessage.contains("reached") &&
                disabledGuests.contains(guest.id)
            ) {
                val alertDialog = AlertDialog.Builder(activity)
                alertDialog.setMessage(nonDeselectMessage)
                alertDialog.setPositiveButton(
                    android.R.string.yes
                ) { _: DialogInterface?, _: Int ->
                    if (activity != null) {
                        Log.d(
                            requireActivity(), "ActivitySelection",
                            guest.name + " was selected in a bike/optional tour."
                        )
                    }
                }
                alertDialog.show()
                return
            }
            var capacityDeselectedActivity = ""
            if (activityBig is SelectActivityPage) {
                // The second argument is true when the tap would select the guest. The first
                // element of the returned pair is kept so that actionRemoveCapacitySelected can
                // undo the capacity change if the selection is abandoned.
                val result =
                    activityBig.checkIfCapacityDeselection(guest.id!!, !selectedGuests.contains(guest.id!!))
                if (result != null) {
                    capacityDeselectedActivity = result.first
                    val checkRemoveMessage = result.second
                    // A capacity message containing "reached" blocks the tap and is only shown to
                    // the user.
                    if (checkRemoveMessage.contains("reached")
                        && checkRemoveMessage.isNotEmpty()
                    ) {
                        val alertDialog = AlertDialog.Builder(activity)
                        alertDialog.setMessage(checkRemoveMessage)
                        alertDialog.setPositiveButton(
                            android.R.string.yes
                        ) { _: DialogInterface?, _: Int ->
                            if (activity != null) {
                                Log.d(
                                    requireActivity(), "ActivitySelection",
                                    guest.name + " was selected in a bike/optional tour."
                                )
                            }
                        }
                        alertDialog.show()
                        return
                    }
                }
            }
            // Deselection runs synchronously on the main thread: take the snapshot, remove the id
            // and its pace, redraw the row, then notify the host.
            if (selectedGuests.contains(guest.id!!)) {
                oldSelectedGuests = ArrayList(selectedGuests)
                selectedGuests.remove(guest.id!!)
                pacesSelected.remove(guest.id!!)
                adapter.notifyItemChanged(position)
                val activity = activity
                if (activity is SelectActivityPage) {
                    activity.actionSelectedGuest(
                        oldSelectedGuests,
                        selectedGuests,
                        pacesSelected
                    )
                }
            } else {
                // Selection runs in a coroutine because the host's dialogs return their answers to
                // this code; each answer decides whether to continue.
                GlobalScope.launch {
                    val activity = activity
                    if (activity is SelectActivityPage) {
                        val guestSelect: ArrayList<String> =
                            arrayListOf(guest.id!!)
                        val tripActivity = activity.tripActivitySelected!!
                        // Optional ("OPT") activities that have an accept message need the user's
                        // consent. Declining undoes the capacity change and stops. A null
                        // canSelect throws here.
                        if (tripActivity.canSelect!! && tripActivity.type == "OPT" &&
                            !tripActivity.acceptMessage.isNullOrEmpty()
                        ) {
                            if (!activity.showAcceptDialog(
                                    tripActivity,
                                    guestSelect
                                )
                            ) {

                                activity.actionRemoveCapacitySelected(capacityDeselectedActivity)
                                return@launch
                            }
                        }
                        // "BIKE" activities need the waiver to be accepted for this guest,
                        // otherwise the capacity change is undone.
                        if (tripActivity.canSelect!! && tripActivity.type == "BIKE") {
                            if (!activity.showWaiverDialog(tripActivity, guest.id!!)) {
                                activity.actionRemoveCapacitySelected(capacityDeselectedActivity)
                                return@launch
                            }
                        }
                        val paceSelect = activity.showPaceDialog(
                            activity.tripActivitySelected!!,
                            ""
                        )
                        // An empty pace means the pace dialog was cancelled: the guest stays
                        // unselected and the capacity change is undone.
                        if (paceSelect.isNotEmpty()) {
                            // List changes are posted to the UI thread, where the adapter reads
                            // the same lists.
                            activity.runOnUiThread {
                                oldSelectedGuests = ArrayList(selectedGuests)
                                pacesSelected[guest.id!!] = paceSelect
                                selectedGuests.add(guest.id!!)
                            }
                        } else {
                            activity.actionRemoveCapacitySelected(capacityDeselectedActivity)
                        }
                        activity.runOnUiThread {
                            adapter.notifyItemChanged(
                                position
                            )
                        }
                        // actionSelectedGuest is still called when the pace was cancelled, with
                        // whatever snapshot and lists exist at that point.
                        val activity = this@GuestSheetFragment.activity
                        if (activity is SelectActivityPage) {
                            activity.runOnUiThread {
                                activity.actionSelectedGuest(
                                    oldSelectedGuests,
                                    selectedGuests,
                                    pacesSelected
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Done reports the selection only when selection is enabled and the host is
     * SelectActivityPage, but it always dismisses the sheet.
     */
    override fun onClick(v: View?) {
        val activity = activity
        if (selectionEnabled && activity is SelectActivityPage) {
            activity.actionSelectedGuest(oldSelectedGuests, selectedGuests, pacesSelected)
        }
        dismiss()
    }

    /**
     * Lets the user pick a new pace for a guest who is already selected; an empty result keeps the
     * current pace, and the row is redrawn either way. The cast throws if the host is not
     * SelectActivityPage.
     */
    override fun actionChange(position: Int, guestId: String, oldPace: String) {
        GlobalScope.launch {
            val page= activity as SelectActivityPage
            val tripActivity = page.tripActivitySelected!!
            val paceSelect = page.showPaceDialog(tripActivity, "")
            page.runOnUiThread {
                if (paceSelect.isNotEmpty()) {
                    pacesSelected[guestId] = paceSelect
                }
                adapter.notifyItemChanged(position)
            }
        }
    }

    companion object {
        /**
         * Builds the arguments that onCreateView reads. For example, selectedPaces {"g1":"fast"}
         * becomes the argument "g1"="fast", which is read back only if a guest has id g1.
         */
        fun newInstance(
            guests: ArrayList<Guest>,
            selectedGuests: ArrayList<String>,
            selectedPaces: HashMap<String, String>,
            enabled: Boolean,
            disabledGuests: ArrayList<String>,
            nonDeselectMessage: String,
            pacesAvailable: String?
        ): GuestSheetFragment {
            val args = Bundle()
            args.putParcelableArrayList("guests", guests)
            args.putStringArrayList("selected", selectedGuests)
            args.putBoolean("enabled", enabled)
            args.putStringArrayList("disabledGuests", disabledGuests)
            args.putString("deselectMessage", nonDeselectMessage)
            // Left out when null, so onCreateView reads null and the pace picker stays off.
            pacesAvailable?.let { args.putString("pacesAvailable", it) }
            val selected = selectedPaces.entries
            for (entry in selected){
                args.putString(entry.key, entry.value)
            }
            val fragment = GuestSheetFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
