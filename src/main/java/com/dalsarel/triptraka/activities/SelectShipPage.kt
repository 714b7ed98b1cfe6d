/*
 * Lists the ships of a cruise line and moves on to date selection for the tapped ship. The cruise
 * line id comes from the extra_cruise intent extra. When that extra is absent or empty, loadData
 * fetches an id inside its coroutine and stores it in cruiseLineId before requesting the ships.
 * Results are appended to the shared arrayList on the UI thread and the adapter is refreshed.
 * Failures end in the application's internet problem alert.
 */
package com.dalsarel.triptraka.activities

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.CruiseShip

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class SelectShipPage : BrBaseRecyclerActivity() {

    private var cruiseLineId : String? = null

    override fun iniData() {
        super.iniData()
        this.analyticsScreenName = "Select Ship"
        this.hasBack = true
        this.pageTitle = this.getString(R.string.selectship_title)

        this.cruiseLineId = this.intent.getStringExtra("extra_cruise")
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

        GlobalScope.launch {

            // Only a missing or empty id triggers the fallback lookup; a supplied id skips it.
            if (this@SelectShipPage.cruiseLineId.isNullOrEmpty()) {
                val cruiseLineIdResult = BrDataManager().getCruiseLine()
                if (cruiseLineIdResult.isNullOrEmpty()) {
                    runOnUiThread { this@SelectShipPage.showProgress(false) }
                    // No ship request is made without a cruise line id, so the coroutine returns
                    // after hiding the spinner and showing the alert.
                    MainApplication.getInstance()!!.showInternetProblemAlert("", true)
                    return@launch
                } else {
                    cruiseLineId = cruiseLineIdResult
                }
            }

            val result = brApiHelper.getCruiseShips(this@SelectShipPage.cruiseLineId!!) as List<*>?
            runOnUiThread { this@SelectShipPage.showProgress(false) }

            result?.let {
                if (it.isEmpty()) {
                    runOnUiThread { this@SelectShipPage.showNoResult(true) }
                } else {
                    runOnUiThread {
                        this@SelectShipPage.arrayList!!.addAll(it)
                        this@SelectShipPage.adapter.notifyDataSetChanged()
                    }
                }
            } ?: run {
                MainApplication.getInstance()!!.showInternetProblemAlert("", true)
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        // Rows of any other type are ignored.
        if (this.arrayList[position] is CruiseShip) {
            val item = this.arrayList[position] as CruiseShip
            Log.i(this, LOG_TAG, String.format("Selected Cruise Ship: %1\$s", item.name))

            this.brNavHelper.gotoSelectDate(item)
        }
    }
}
