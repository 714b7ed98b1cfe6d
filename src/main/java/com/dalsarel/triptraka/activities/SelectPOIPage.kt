/*
 * Shows the points of interest for the active trip and returns the tapped row's position under
 * "poi_data". setUI starts a background fetch, and its results are added to the list on the UI
 * thread.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.POI
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class SelectPOIPage : BrBaseRecyclerActivity() {


    private var tripId:String? = null

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Select Itinerary")
        hasBack = true
        setHasNotification(false)
        pageTitle = getString(R.string.selectitinerary_title)
        // The trip id comes from stored preferences, and loadData asserts that it is non-null.
        tripId = preferences.tripActiveId
    }

    override fun iniViews() {
        super.iniViews()
        recyclerView =findViewById<RecyclerView>(R.id.recycler_view)
    }

    override fun setUI() {
       super.setUI()
        loadData()
    }


    private fun  loadData(){
        showProgress(true)
        // The fetch runs off the main thread, and the list and adapter are touched only inside
        // runOnUiThread. Progress is hidden only when a non-empty list arrives.
        GlobalScope.launch {
            val pois = BrDataManager().pois(tripId!!)
            if(pois != null){
                if(pois.isNotEmpty()){
                    runOnUiThread{
                        arrayList.addAll(pois)
                        adapter.notifyDataSetChanged()
                        showProgress(false)
                    }
                }
            }
        }
    }


    override fun onItemClickListener(view: View, position: Int) {
        val item = arrayList[position]
        if(item is POI){
            val returnIntent = Intent()
            // Only the row index is returned, not the POI object.
            returnIntent.putExtra("poi_data",position)
            setResult(Activity.RESULT_OK,returnIntent)
            finish()
        }
    }


}
