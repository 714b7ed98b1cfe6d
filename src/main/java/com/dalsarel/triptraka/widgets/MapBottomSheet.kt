/*
 * A map bottom sheet that shows one item at a time, either a POI or a trip update, with a
 * swipeable image pager, a title and date, a description, an "n / total" counter and left and
 * right arrows. setAnchorView must run before any method that reads or sets the sheet state. The
 * caller fills the pager with updatePoiList or updateTripUpdateList, and then calls the matching
 * setSheetData overload. That overload finds the item's position by autoId, moves the pager there
 * and refreshes the text and arrows. Both update methods refill the same slides list, so whichever
 * ran last decides which images the pager shows.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.adapters.ImagePagerAdapter
import com.dalsarel.triptraka.models.ImageSlide
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.TripUpdate

open class MapBottomSheet : CoordinatorLayout {
    private lateinit var mainView: View
    private lateinit var txtSheetTitle: TextView
    private lateinit var txtSheetDate: TextView
    private lateinit var txtPagerCount: TextView
    private lateinit var txtDescription: TextView
    private lateinit var imgArrowLeft: ImageView
    private lateinit var imgArrowRight: ImageView
    private lateinit var viewPager: ViewPager
    /**
     * Never reassigned: both update methods clear and refill this list in place and then notify
     * the adapter that was built with it.
     */
    private val slides = ArrayList<ImageSlide>()
    private lateinit var imagePagerAdapter: ImagePagerAdapter
    /**
     * Assigned only in setAnchorView; reading it earlier, as sheetClose, behaviourState and
     * setBehaviourState do, throws UninitializedPropertyAccessException.
     */
    lateinit var bsBehavior: AnchorSheetBehavior<*>

    private var poiArrayList = ArrayList<POI>()
    var poiSelected: POI? = null

    private var tripUpdateArrayList = ArrayList<TripUpdate>()
    private var isUserSlide = false

    constructor(context: Context) : super(context) {
        iniViews()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        iniViews()
    }

    open fun iniViews() {
        // The layout must be inflated into this view before the findViewById calls below, or they
        // would find nothing.
        inflate(context, R.layout.sheet_map, this)

        mainView = findViewById(R.id.bottomsheet_map)
        txtSheetTitle = findViewById(R.id.txt_title)
        txtSheetDate = findViewById(R.id.txt_date)
        txtDescription = findViewById(R.id.txt_sheet_description)
        imgArrowLeft = findViewById(R.id.img_arrow_left)
        imgArrowRight = findViewById(R.id.img_arrow_right)
        val imgClose = findViewById<ImageView>(R.id.btn_sheet_close)
        viewPager = findViewById(R.id.view_pager)
        txtPagerCount = findViewById(R.id.txt_page_count)

        // The adapter starts on the still empty slides list, so the pager shows nothing until one
        // of the update methods runs.
        imagePagerAdapter = ImagePagerAdapter(context, slides)

        viewPager.adapter = imagePagerAdapter

        imgClose.setOnClickListener {
            sheetClose()
        }

        imgArrowLeft.setOnClickListener {
            // Stops at the first page, so the index never goes below zero.
            if (viewPager.currentItem != 0) {
                viewPager.setCurrentItem(viewPager.currentItem - 1, true)
            }
        }
        imgArrowRight.setOnClickListener {
            if (viewPager.currentItem < slides.size) {
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
        }
    }

    open fun sheetClose() {
        // Only states 6 and 3 are changed to 4; any other state is left untouched.
        if (bsBehavior.state == 6
            || bsBehavior.state == 3
        ) {
            bsBehavior.state = 4
        }
    }

    open fun setSheetData(poi: POI) {
        Log.d("POIII", poi.toString())
        // Linear search by autoId; if no item matches, the loop runs to the end and poiIndex
        // equals the list size.
        var poiIndex = 0

        for (item in poiArrayList) {
            if (poi.autoId == item.autoId) {
                break
            }
            poiIndex++
        }

        txtSheetDate.text = poi.readableDate
        txtSheetTitle.text = Html.fromHtml(poi.name)
        // A null description clears the field, so the previous item's text does not stay on
        // screen.
        if (poi.description != null) {
            txtDescription.text = Html.fromHtml(poi.description)
        } else {
            txtDescription.text = ""
        }

        // Jumps without animation, and only when the pager is not already on that page.
        if (poiIndex != viewPager.currentItem) {
            viewPager.setCurrentItem(poiIndex, false)
        }

        if ("amacruiser" == "holidayVacations") {
            if (poi.date.isNullOrEmpty()) {
                val date = when {
                    poi.day == 1 -> "Mar 25"
                    poi.day == 2 -> "Mar 26"
                    poi.day == 3 -> "Mar 27"
                    poi.day == 4 -> "Mar 28"
                    poi.day == 5 -> "Mar 29"
                    poi.day == 6 -> "Mar 30"
                    poi.day == 7 -> "Mar 31"
                    poi.day == 8 -> "Apr 01"
                    poi.day == 9 -> "Apr 02"
                    poi.day == 10 -> "Apr 03"
                    poi.day == 11 -> "Apr 04"
                    poi.day == 12 -> "Apr 05"
                    else -> ""
                }
                txtSheetDate.text = date
                hideUI()
            }
        }
        // Example: the third of five POIs gives "3 / 5" with both arrows shown, the first hides
        // the left arrow, the last hides the right one, and a single POI hides both.
        txtPagerCount.text = "${poiIndex + 1} / ${poiArrayList.size}"
        imgArrowLeft.visibility = if (poiIndex + 1 == 1) View.GONE else View.VISIBLE
        imgArrowRight.visibility = if (poiIndex + 1 == poiArrayList.size) View.GONE else View.VISIBLE
    }

    open fun updatePoiList(poiArrayList: ArrayList<POI>) {
        // Keeps the caller's list rather than a copy, and builds one slide per POI in the same
        // order, so pager position n matches poiArrayList index n.
        this.poiArrayList = poiArrayList
        slides.clear()
        for (poi in poiArrayList) {
            val slide = ImageSlide(0, poi.imageUrl, true)
            slides.add(slide)
        }
        imagePagerAdapter.notifyDataSetChanged()
    }

    open fun updateTripUpdateList(tripUpdateList: ArrayList<TripUpdate>) {
        // As with POIs, slide n matches tripUpdateArrayList index n, which setSheetData relies on
        // when it moves the pager.
        tripUpdateArrayList = tripUpdateList
        slides.clear()
        for (tripUpdate in tripUpdateArrayList) {
            // A pending upload or an empty remote image falls back to the local image. A null
            // image counts as empty.
            if (tripUpdate.isPendingUpload || tripUpdate.image.isNullOrEmpty()) {
                val slide = ImageSlide(0, tripUpdate.localImage, false)
                slides.add(slide)
            } else {
                val slide = ImageSlide(0, tripUpdate.image, true)
                slides.add(slide)
            }
        }
        imagePagerAdapter.notifyDataSetChanged()
    }

    fun setSheetData(tripUpdate: TripUpdate) {
        // The message is set as plain text, unlike the POI description, which is parsed as HTML.
        txtSheetDate.text = tripUpdate.readableDate()
        txtDescription.text = tripUpdate.message

        var tripIndex = 0

        for (item in tripUpdateArrayList) {
            if (tripUpdate.autoId == item.autoId) {
                break
            }
            tripIndex++
        }

        if (tripIndex != viewPager.currentItem) {
            viewPager.setCurrentItem(tripIndex, false)
        }

        txtPagerCount.text = "${tripIndex + 1} / ${tripUpdateArrayList.size}"
        imgArrowLeft.visibility =
                if (tripIndex + 1 == 1 || isUserSlide) View.GONE else View.VISIBLE
        imgArrowRight.visibility =
                if (tripIndex + 1 == tripUpdateArrayList.size || isUserSlide) View.GONE else View.VISIBLE
    }

    fun setAnchorView(anchorSheetCallback: AnchorSheetBehavior.AnchorSheetCallback) {
        // Each call reassigns bsBehavior and sets its peek height, state, anchor offset and
        // callback again, so it must run before any code that reads the sheet state.
        bsBehavior = AnchorSheetBehavior.from(mainView)
        bsBehavior.peekHeight = 0
        bsBehavior.state = 4
        bsBehavior.anchorOffset = 0.4f
        bsBehavior.anchorSheetCallback = anchorSheetCallback
    }

    fun behaviourState(): Int {
        return bsBehavior.state
    }

    fun setBehaviourState(state : Int) {
        bsBehavior.state = state
    }

    fun setViewPagerListener(pageChangeListener: ViewPager.OnPageChangeListener) {
        // This setter replaces any listener set before it, so only the last listener passed in
        // receives page changes.
        viewPager.setOnPageChangeListener(pageChangeListener)
    }

    // Hook for subclasses; does nothing by default
    open fun hideUI() {}
}
