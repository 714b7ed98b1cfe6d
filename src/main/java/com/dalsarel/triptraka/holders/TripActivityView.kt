/*
 * Builds one trip activity row as a custom RelativeLayout. The constructor inflates the row layout
 * and caches every child view, and setData then fills those views from a TripActivity.
 * Description, what-to-see and what-to-visit are rendered from HTML, while duration, distance,
 * difficulty and time go to BrExcursionDetail labels. Optional sections are shown or hidden by
 * whether their source value is null, and the extra-info block follows the activity's isExpand
 * flag.
 */
package com.dalsarel.triptraka.holders

import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.widgets.BrExcursionDetail

class TripActivityView(context: Context) : RelativeLayout(context) {

    /**
     * All lateinit views are assigned by iniViews from init, so they are ready before any caller
     * can reach setData.
     */
    private lateinit var lblDuration: BrExcursionDetail
    private lateinit var lblDurationBus: BrExcursionDetail
    private lateinit var lblDurationWalk: BrExcursionDetail
    private lateinit var lblDurationBike: BrExcursionDetail
    private lateinit var lblDistance: BrExcursionDetail
    private lateinit var lblLevelDifficulty: BrExcursionDetail
    private lateinit var lblExcursionTime: BrExcursionDetail
    private lateinit var txtDescription: TextView
    private lateinit var txtWhatToSee: TextView
    private lateinit var txtWhatToVisit: TextView
    private lateinit var txtPleaseNote: TextView
    private lateinit var layoutWhatSee: ViewGroup
    private lateinit var layoutWhatVisit: ViewGroup
    private lateinit var layoutMoreInfo: ViewGroup

    init {
        iniViews()
    }

    /**
     * A null pleaseNote, whatSee or whatVisit leaves the old text in place, so the matching
     * section is hidden at the end instead; this keeps a reused view from showing another
     * activity's text.
     */
    fun setData(tripActivity: TripActivity) {
        // A null description becomes an empty string, so Html.fromHtml still runs and the previous
        // description is cleared.
        val description = tripActivity.description ?: ""
        val pleaseNote = tripActivity.pleaseNote

        if (pleaseNote != null) {
            txtPleaseNote.text = pleaseNote
        }


        txtDescription.text = Html.fromHtml(description)

        val whatSee = tripActivity.whatSee
        if (whatSee != null) {
            txtWhatToSee.text = Html.fromHtml(whatSee)
        }

        val whatVisit = tripActivity.whatVisit
        if (whatVisit != null) {
            txtWhatToVisit.text = Html.fromHtml(whatVisit)
        }


        // A TripActivity without a duration hides the duration rows.
        val    duration = tripActivity.duration

        // When duration is null, each duration label receives null through the safe call rather
        // than the call being skipped.
        lblDuration.setText(duration?.total)
        lblLevelDifficulty.setText(tripActivity.difficulty)
        lblDurationBus.setText(duration?.bus)
        lblDurationWalk.setText(duration?.walk)
        lblDurationBike.setText(duration?.bike)
        lblDistance.setText(tripActivity.distance)

        // hide time of day for embarkation
        if (tripActivity.name == "Embarkation") {
            // Only an activity whose name is exactly Embarkation gets an empty time label; every
            // other name shows its timeOfDay.
            lblExcursionTime.setText("")
        } else {
            lblExcursionTime.setText(tripActivity.timeOfDay)
        }


        // GONE takes the block out of layout, so a collapsed row is shorter, not just blank.
        layoutMoreInfo.visibility = if (tripActivity.isExpand) View.VISIBLE else View.GONE
        // what to see
        hideIfNull(layoutWhatSee, tripActivity.whatSee)
        // hideIfNull checks only for null, so an empty whatVisit string still shows its section.
        hideIfNull(layoutWhatVisit, tripActivity.whatVisit)
        hideIfNull(txtPleaseNote, tripActivity.pleaseNote)


    }

    /**
     * inflate attaches the row layout to this view as parent, which is why findViewById on this
     * finds the children; each cast assumes the ID refers to that view type in the layout.
     */
    fun iniViews() {
        inflate(context, R.layout.row_trip_activity_new, this)
        txtDescription = findViewById<View>(R.id.txt_description) as TextView
        txtWhatToSee = findViewById<View>(R.id.txt_what_to_see) as TextView
        txtWhatToVisit = findViewById<View>(R.id.txt_what_to_visit) as TextView
        layoutMoreInfo = findViewById<View>(R.id.layout_more_info) as ViewGroup
        layoutWhatSee = findViewById<View>(R.id.layout_what_to_see) as ViewGroup
        layoutWhatVisit = findViewById<View>(R.id.layout_what_to_visit) as ViewGroup
        lblExcursionTime = findViewById<View>(R.id.excursion_time) as BrExcursionDetail
        lblDuration = findViewById<View>(R.id.excursion_duration) as BrExcursionDetail
        lblLevelDifficulty = findViewById<View>(R.id.excursion_level_diffculty) as BrExcursionDetail
        lblDurationBus = findViewById<View>(R.id.excursion_duration_bus) as BrExcursionDetail
        lblDurationWalk = findViewById<View>(R.id.excursion_duration_walk) as BrExcursionDetail
        lblDurationBike = findViewById<View>(R.id.excursion_duration_bike) as BrExcursionDetail
        lblDistance = findViewById<View>(R.id.excursion_distance) as BrExcursionDetail
        // The type parameter is inferred from the TextView field, so no cast is needed here.
        txtPleaseNote = findViewById(R.id.txt_pleasenote)


    }

    /**
     * Example: value "" gives VISIBLE and value null gives GONE.
     */
    fun hideIfNull(view: View, value: String?) {
        view.visibility = if (value != null) View.VISIBLE else View.GONE
    }
}
