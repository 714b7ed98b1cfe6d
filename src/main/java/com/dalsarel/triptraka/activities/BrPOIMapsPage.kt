/*
 * Lists the destination maps for one point of interest and opens a map page when a row is tapped.
 * iniData reads the poi_key extra, iniViews binds the recycler view, and setUI starts loadData.
 * loadData fetches on a background coroutine and posts every UI change back to the main thread.
 * The shared arrayList feeds the base class adapter, so it is cleared and then refilled before
 * notifyDataSetChanged runs.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.POIMapResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BrPOIMapsPage : BrBaseRecyclerActivity() {
    lateinit var poiKey: String

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("POI Maps")
        setHasBack(true)
        setPageTitle("Destination Maps")
        // The extra is required, so a missing poi_key throws here before any data loads.
        poiKey = intent.getStringExtra("poi_key")!!
    }

    override fun onItemClickListener(view: View?, position: Int) {
        if (view == null)
            return

        when (view.id) {
            R.id.layout_main -> {
                // Every row is expected to be a POIMapResult added by loadData.
                val obj = arrayList[position] as POIMapResult

                // Tapping a row with a null or empty path does nothing.
                if (!obj.path.isNullOrEmpty()) {
                    brNavHelper.gotoDestinationMap(obj.path!!)
                }
            }
        }
    }

    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
    }

    override fun setUI() {
        super.setUI()
        loadData()
    }

    private fun loadData() {
        showProgress(true)
        arrayList.clear()

        // Blocks posted with runOnUiThread run in the order they are posted, so the items are
        // added before the adapter is notified.
        GlobalScope.launch {
            val dataManager = BrDataManager()
            val result = dataManager.poiMaps(poiKey)

            if (result != null) {
                runOnUiThread {
                    for (item in result) {
                        arrayList.add(item)
                    }
                }
            }

            runOnUiThread {
                showProgress(false)
            }

            // A null result and an empty result both end in the no-result state.
            if (!result.isNullOrEmpty()) {
                runOnUiThread {
                    adapter.notifyDataSetChanged()
                }
            } else {
                runOnUiThread {
                    showNoResult(true)
                }
            }
        }
    }
}
