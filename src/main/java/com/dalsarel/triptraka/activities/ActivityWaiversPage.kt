/*
 * Lists the waivers for the trip whose id is stored as active in preferences. setUI starts the
 * first load, which clears the list, shows progress and fetches waivers on a GlobalScope
 * coroutine, posting each view change back through runOnUiThread. Tapping a waiver opens it and
 * sets isClickedItem, so the next onResume reloads the list once.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.WaiverResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ActivityWaiversPage : BrBaseRecyclerActivity() {

    private var tripId: String? = null
    private var trip: Trip? = null
    var isClickedItem = false

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Activity Waivers")
        setHasBack(true)
        setHasNotification(false)
        setPageTitle(getString(R.string.activity_waivers_title))
        tripId = preferences.tripActiveId
    }

    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById(R.id.recycler_view)
    }

    override fun setUI() {
        super.setUI()
        loadData()
    }

    private fun loadData() {
        // Clearing before the fetch keeps a reload from appending the same waivers a second time.
        arrayList.clear()
        adapter.notifyDataSetChanged()
        showProgress(true)
        // tripId!! throws if preferences held no active trip id; the trip is read on the calling
        // thread before the coroutine starts.
        trip = BrTripRepository(this).find(tripId!!).get()
        GlobalScope.launch {
            val waivers = BrDataManager().waivers(tripId!!)
            runOnUiThread { showProgress(false) }
            // A null result only hides progress, leaving the list empty without the no-result view
            // that an empty list gets.
            if (waivers != null) {
                if (waivers.isEmpty()) runOnUiThread { showNoResult(true) }
                else {
                    runOnUiThread {
                        arrayList.addAll(waivers)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        if (arrayList[position] is WaiverResponse) {
            val waiverResponse = arrayList[position] as WaiverResponse
            brNavHelper.gotoViewWaiver(waiverResponse)
            isClickedItem = true
        }
    }

    override fun onResume() {
        super.onResume()
        if (isClickedItem) {
            isClickedItem = false
            loadData()
        }
    }
}
