/*
 * Lets the user pick a restaurant for the active trip and returns the choice to the calling
 * screen. iniData reads the active trip id from preferences, and setUI then triggers loadData.
 * loadData looks up the trip, fetches its restaurants off the main thread and fills the shared
 * arrayList shown by the recycler adapter. Tapping a ShipRestaurant row ends the screen with that
 * item as its result.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.ShipRestaurant
import com.dalsarel.triptraka.models.Trip

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class SelectRestaurantPage : BrBaseRecyclerActivity() {

    private var tripId : String? = null
    private var trip : Trip? = null

    override fun iniData() {
        super.iniData()
        this.analyticsScreenName = "Select Restaurant"
        this.hasBack = true
        this.hasNotification = false
        this.pageTitle = this.getString(R.string.selectrestaurant_title)
        // This must be set before loadData runs, because loadData dereferences it with !! and
        // throws when there is no active trip.
        this.tripId = preferences.tripActiveId
    }

    override fun iniViews() {
        super.iniViews()
        this.recyclerView = this.findViewById<RecyclerView?>(R.id.recycler_view)
    }

    override fun setUI() {
        super.setUI()
        this.loadData()
    }

    private fun loadData() {
        this.showProgress(true)

        // The repository lookup is awaited with get() on the calling thread, so the trip is
        // available before the coroutine reads its gpsId.
        trip = BrTripRepository(this).find(this.tripId!!).get() as Trip

        GlobalScope.launch {
            val result = brApiHelper.getRestaurants(trip!!.gpsId!!) as List<*>?
            runOnUiThread { this@SelectRestaurantPage.showProgress(false) }

            // A null result only hides the spinner; no message is shown.
            result?.let {
                if (it.isEmpty()) {
                    runOnUiThread { this@SelectRestaurantPage.showNoResult(true) }
                } else {
                    runOnUiThread {
                        this@SelectRestaurantPage.arrayList!!.addAll(it)
                        this@SelectRestaurantPage.adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        // Rows of any other type are ignored.
        if (this.arrayList[position] is ShipRestaurant) {

            val item = this.arrayList[position] as ShipRestaurant
            Log.i(this, LOG_TAG, String.format("Selected Restaurant Ship: %1\$s", item.name))

            val returnIntent = Intent()
            // Callers read the chosen restaurant from the sr_data extra.
            returnIntent.putExtra("sr_data", item)
            this.setResult(Activity.RESULT_OK, returnIntent)
            this.finish()
        }
    }
}
