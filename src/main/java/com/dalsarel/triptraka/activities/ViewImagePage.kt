/*
 * Shows a trip's updates full screen in a swipeable pager and reports which one was last shown.
 * BrBaseActivity's hooks drive it. iniData creates the list and an adapter that shares it and
 * reads the extras. iniViews wires the pager, and setUI calls loadData. With a "tu" extra only
 * that update is shown. Otherwise the active trip's updates are fetched, sorted and opened at the
 * one whose autoId matches the "id" extra. Each page change puts the shown update's autoId into
 * the activity result.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.TripUpdateAdapter
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.DataManager
import com.dalsarel.triptraka.models.TripUpdate
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ViewImagePage : BrBaseActivity(), ViewPager.OnPageChangeListener {

    private lateinit var imageList: ArrayList<TripUpdate>
    private lateinit var imagePagerAdapter: TripUpdateAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var txtPageCount: TextView
    /**
     * One-based page number. Pager positions are zero-based, so conversions add or subtract one.
     */
    private var currentPage: Int = 1
    private var photoId: Int = 0
    private lateinit var tripId: String
    var tripUpdate:TripUpdate?=null

    override fun iniData() {
        super.iniData()
        setHasToolbar(false)
        imageList = arrayListOf()
        imagePagerAdapter = TripUpdateAdapter(this, imageList, R.layout.view_pager_tripupdate_full)
        // The `!!` throws if no active trip id is stored.
        tripId = preferences.tripActiveId!!
        photoId = intent.getIntExtra("id", 0)
        tripUpdate= intent.getParcelableExtra("tu")
    }

    override fun iniViews() {
        super.iniViews()
        viewPager = findViewById(R.id.view_pager)
        txtPageCount = findViewById(R.id.txt_page_count)
        val ibClose = findViewById<ImageButton>(R.id.btn_close)
        viewPager.adapter = imagePagerAdapter
        viewPager.setOnPageChangeListener(this)
        ibClose.setOnClickListener(this)
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_view_image
    }


    override fun setUI() {
        super.setUI()
        loadData()
    }

    fun updateUI() {
        txtPageCount.text = "$currentPage / ${imageList.size}"
        // Throws on an empty list, for example when the fetch returned no updates.
        val tempTripUpdate = imageList[currentPage - 1]
        val returnIntent = intent
        // Reuses the launching intent, so the result keeps its original extras and adds
        // "tripupdate_id".
        returnIntent.putExtra("tripupdate_id", tempTripUpdate.autoId)
        setResult(Activity.RESULT_OK, returnIntent)

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    fun loadData(){
        if(tripUpdate==null){
            // The fetch runs on a background coroutine. The list mutation and pager calls then go
            // back to the UI thread.
            GlobalScope.launch {
                val dataManager: DataManager = BrDataManager()
                val tempTripUpdates = dataManager.tripupdates(tripId)
                runOnUiThread {
                    run {
                        imageList.addAll(tempTripUpdates)
                        // Sorted in place: the adapter holds this same list
                        imageList.sortWith(Comparator { t1, t2 ->
                            if (preferences.sortedByDate == true)
                                // Every update needs a non-null date for the chosen key, or
                                // sorting throws.
                                t1.dateTaken!!.compareTo(t2.dateTaken!!)
                            else
                                t1.dateAdded!!.compareTo(t2.dateAdded!!)
                        })
                        // Finds the one-based position by linear scan. A match on the third item
                        // gives page 3 and pager item 2. With no match, currentPage stays at 1.
                        var c = 1
                        for (tripupdate in imageList) {
                            if (tripupdate.autoId == photoId) {
                                currentPage = c
                                break
                            }
                            c++
                        }
                        imagePagerAdapter.notifyDataSetChanged()
                        viewPager.setCurrentItem(currentPage - 1, false)
                        updateUI()
                    }

                }
            }
        }
        else{
            // Shows a single update, so the counter reads "1 / 1".
            imageList.add(tripUpdate!!)
            imagePagerAdapter.notifyDataSetChanged()
            updateUI()
        }


    }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Position 0 becomes page 1.
        currentPage = position + 1
        updateUI()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.btn_close) {
            onBackPressed()
        }
    }


}
