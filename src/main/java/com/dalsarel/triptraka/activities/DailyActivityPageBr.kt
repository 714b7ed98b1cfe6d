/*
 * Shows the activities of one point of interest on one trip day and lets the user switch to
 * another point. iniData reads the starting poi_id and day from the intent. setUI loads the trip's
 * POIs in the background; once the matching one is found, onSelectPOI shows its name and calls
 * loadData to fill the recycler list. Tapping the header opens the POI picker, whose returned
 * index is selected the same way, and leaving the page returns the current poi_id.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.adapters.TripActivitySpinnerAdapter
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.TripActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DailyActivityPageBr : BrBaseRecyclerActivity() {

    companion object {
        const val REQUEST_POI_ACTION = 101
    }

    lateinit var poiId: String
    var day: Int? = null

    lateinit var tripId: String
    lateinit var spinnerAdapter: TripActivitySpinnerAdapter
    lateinit var txtName: TextView
    private var poiList = ArrayList<POI>()


    override fun contentLayoutResource(): Int = R.layout.content_dailyactivitities

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Daily Activities")

        setPageTitle(getString(R.string.br_ama_dailyactivities_title))
        setHasBack(true)

        poiId = intent.extras!!.getString("poi_id")!!
        setHasNotification(true)

        // Bundle.getInt yields 0 when the extra is missing, so day is never null after this line.
        day = intent.extras!!.getInt("day")

        tripId = preferences.getTripActiveId()!!

        spinnerAdapter = TripActivitySpinnerAdapter(this, poiList)
        Log.d("SELECTED:", "POI: $poiId DAY: $day")
    }

    override fun iniViews() {
        super.iniViews()
        txtName = findViewById(R.id.txt_name)
        findViewById<ViewGroup>(R.id.layout_poi).setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()
        // POIs are fetched off the main thread; views are touched only inside runOnUiThread.
        GlobalScope.launch {

            val manager = BrDataManager()


            val pois = manager.pois(tripId)
            if (pois != null) {
                if (!pois.isEmpty()) {

                    poiList.addAll(pois)

                    runOnUiThread {

                        // Selects the first POI whose id and day both match; if none match,
                        // loadData is never called.
                        var index = 0
                        for (poi in poiList) {
                            if (poi.id!! == poiId && poi.day == day) {
                                onSelectPOI(index)
                                break
                            }
                            index++
                        }
                    }

                }
            }
        }
    }


    fun loadData() {
        showProgress(true)
        // The list is cleared before the fetch, so old activities are not shown while new ones
        // load.
        arrayList.clear()
        adapter.notifyDataSetChanged()
        GlobalScope.launch {

            val manager = BrDataManager()

            // day!! relies on iniData or onSelectPOI having set it first.
            val list = manager.tripActivities(tripId, poiId, day!!)
            Log.d("TestAct", list.toString())
            // An empty result shows the no-result view, and arrayList stays empty from the clear
            // above.
            if (!list.isEmpty()) {
                runOnUiThread {
                    arrayList.clear()
                    arrayList.addAll(list)
                    showNoResult(false)
                    showProgress(false)
                    adapter.notifyDataSetChanged()
                }
            } else {
                runOnUiThread {
                    showNoResult(true)
                    showProgress(false)
                }
            }
        }
    }

    override fun onItemClickListener(view: View?, position: Int) {
        val activity = arrayList[position] as TripActivity
        // Tapping toggles the item's expanded state and then redraws the whole list.
        activity.isExpand = !activity.isExpand

        adapter.notifyDataSetChanged()
    }


    /**
     * position indexes poiList, so poiList must already hold the POIs loaded in setUI.
     */
    private fun onSelectPOI(position: Int) {
        val poi = poiList[position]
        Log.d("SelectItinereary", "Itinerary selected ${poi.name}")
        poiId = poi.id!!
        day = poi.day!!
        txtName.text = "${poi.readableDate} - ${poi.name}"

        loadData()
    }

    override fun onBackPressed() {

        val intent = intent
        // Returns whichever POI is selected now, which may differ from the one this page was
        // opened with.
        intent.putExtra("poi_id", poiId)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.layout_poi -> {
                brNavHelper.gotoSelectPOI()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so any successful result that has data is treated as a POI
        // choice; a missing "poi_data" extra selects index 0.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                onSelectPOI(data.getIntExtra("poi_data", 0))
            }
        }
    }
}
