package com.dalsarel.triptraka.activities

import android.view.View
import androidx.core.content.ContextCompat
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.fragments.GuestSheetFragment
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.OnPacingResponseListener
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.models.WaiverResponse
import com.dalsarel.triptraka.models.WaiverStatus
import com.dalsarel.triptraka.widgets.BrButton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelectActivityPage: BrBaseRecyclerActivity(), OnActivitySelectionResponseListener, OnPacingResponseListener {
    private var isEditable = false
    private var isPostTrip = false
    private var hasEdit = false
    private var booking: BookingData? = null
    private lateinit var selectedTrip: Trip

    private lateinit var btnSave: BrButton
    var guestSheetFragment: GuestSheetFragment? = null
    var rowSelected = 0
    var cabin: String? = null
    var tripActivitySelected: TripActivity? = null
    var pacingSelected: String = ""
    var unsavedChangesMessage: String? = null
    var offlineSubmitMessage: String? = null
    var lostMessage: String? = null
    var retentionMinutes = 60
    var waiverResponse: WaiverResponse? = null
    var waiverStatuses: HashMap<String, WaiverStatus> = HashMap()
    var tripActivities: List<TripActivity>? = null
    var tourDeselected: HashMap<String, Int> = HashMap()

    /**
     * Swaps the toolbar between Save with a cancel button and Edit without one, then records the
     * mode in isEditable.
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

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setHasButtonAction(false)
        setHasNotification(false)
        setAnalyticsScreenName("Select Excursion")

        pageTitle = "Select Excursion"
        // Absent extras fall back to false, 60 minutes and null messages.
        isPostTrip = intent.getBooleanExtra("post_trip", false)
        retentionMinutes = intent.getIntExtra("retain_minutes", 60)
        offlineSubmitMessage = intent.getStringExtra("offline_submit_message")
        lostMessage = intent.getStringExtra("lost_message")
        unsavedChangesMessage = intent.getStringExtra("unsaved_changes_message")
    }

    /**
     * Reads isPostTrip, so iniData must already have read the intent extras.
     */
    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById(com.dalsarel.amacruiser.R.id.recycler_view)
        adapter.setActivitySelectionListener(this)
        adapter.setPacingListener(this)
        // A post-trip view is read-only. The list cannot be edited, and the save button is
        // disabled and greyed out.
        adapter.setEditable(!isPostTrip)
        btnSave = findViewById<BrButton>(com.dalsarel.amacruiser.R.id.btn_save)
        btnSave.isEnabled = !isPostTrip
        if (isPostTrip) {
            btnSave.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDarkGrey))
        } else {
            btnSave.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
    }

    override fun setUI() {
        super.setUI()
        btnSave.setOnClickListener { actionShowSummary() }
        // Load the active trip in the background, log the screen opening, then load the activities
        GlobalScope.launch {
            val repository = BrTripRepository(this@SelectActivityPage)
            // Throws if no active trip id is stored. selectedTrip is assigned only when the lookup
            // returns a trip, but loadData runs either way, so it must not assume selectedTrip is
            // initialised.
            repository.find(preferences.tripActiveId!!).get()?.let { trip ->
                selectedTrip = trip
                selectedTrip.logCustomEvent("select_activities_open")
            }
            // Runs on the GlobalScope coroutine's default dispatcher, not the main thread.
            loadData(false)
        }
        recyclerView.hasFixedSize()
        recyclerView.isNestedScrollingEnabled = false
    }
}
