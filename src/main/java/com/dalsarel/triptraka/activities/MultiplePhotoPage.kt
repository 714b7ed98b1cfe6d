/*
 * Shows the trip update items passed in the "tripupdates" intent extra as a three-column vertical
 * staggered grid. iniData copies the extra into arrayList and gives that same list to the adapter,
 * so click positions from the adapter index straight into arrayList. Tapping a TripUpdate opens
 * that photo with request code 101, and going back plays a custom exit animation.
 */
package com.dalsarel.triptraka.activities

import android.os.Parcelable
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.BrRecyclerAdapter
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.TripUpdate

class MultiplePhotoPage : BrBaseActivity(), RecyclerItemClickListener {
    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    override fun contentLayoutResource(): Int {
        return R.layout.content_cruise_album
    }

    private var brRecyclerAdapter: BrRecyclerAdapter? = null
    /**
     * Assigned in iniData and shared by reference with the adapter, so it must be filled before
     * setUI attaches the adapter.
     */
    private lateinit var arrayList: ArrayList<Any>

    override fun iniData() {
        super.iniData()
        analyticsScreenName = "Cluster Photo List"
        hasBack = true
        hasButtonAction = true
        pageTitle = ""
        val items = intent.getParcelableArrayListExtra<Parcelable>("tripupdates")
        arrayList = ArrayList()
        arrayList.addAll(items!!)
        brRecyclerAdapter = BrRecyclerAdapter(this)
        brRecyclerAdapter!!.arrayList = arrayList
        brRecyclerAdapter!!.recyclerItemClickListener = this
    }

    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_data)
    }

    override fun setUI() {
        super.setUI()
        recyclerView!!.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        recyclerView!!.adapter = brRecyclerAdapter
    }

    override fun onItemClickListener(view: View, position: Int) {
        // Items that are not TripUpdate instances are ignored when tapped.
        if (arrayList[position] is TripUpdate) {
            val tripUpdate = arrayList[position] as TripUpdate
            Log.i(this, LOG_TAG, String.format("Photo Selected: %1\$s \n", tripUpdate.image))
            brNavHelper.gotoMyPhoto(tripUpdate, 101)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super.onBackPressed so these animations replace the default transition for
        // the finishing activity.
        overridePendingTransition(R.anim.zoom_in, R.anim.slide_out)
    }
}
