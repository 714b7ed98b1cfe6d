/*
 * Fills one expandable trip-activity row. The name and description texts are parsed as HTML, and
 * the detail labels get duration parts, difficulty, distance and time of day. The model's isExpand
 * flag decides whether the arrow is turned and the extra-info section is shown. The holder only
 * reads that flag and never changes it, so the expanded state lives in the model and a row changes
 * only when it is bound again. setListener reports clicks anywhere on the row with its adapter
 * position.
 */
package com.dalsarel.triptraka.holders

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.widgets.BrExcursionDetail

class TripActivityHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    private var txtName: TextView = itemView.findViewById<TextView>(R.id.txt_name)
    private var txtDescription: TextView = itemView.findViewById<TextView>(R.id.txt_description)
    private var txtWhatToSee: TextView = itemView.findViewById<TextView>(R.id.txt_what_to_see)
    private var txtWhatToVisit: TextView = itemView.findViewById<TextView>(R.id.txt_what_to_visit)
    private var imgArrow: ImageView     = itemView.findViewById<ImageView>(R.id.img_arrow)
    private var layoutMoreInfo: ViewGroup = itemView.findViewById<ViewGroup>(R.id.layout_more_info)
    private var layoutWhatSee: ViewGroup = itemView.findViewById<ViewGroup>(R.id.layout_what_to_see)
    private var layoutWhatVisit: ViewGroup = itemView.findViewById<ViewGroup>(R.id.layout_what_to_visit)
    private var lblExcursionTime: BrExcursionDetail = itemView.findViewById<BrExcursionDetail>(R.id.excursion_time)
    private var lblDuration: BrExcursionDetail = itemView.findViewById<BrExcursionDetail>(R.id.excursion_duration)
    private var lblLevelDifficulty: BrExcursionDetail = itemView.findViewById<BrExcursionDetail>(R.id.excursion_level_diffculty)
    private var lblDurationBus: BrExcursionDetail = itemView.findViewById<BrExcursionDetail>(R.id.excursion_duration_bus)
    private var lblDurationWalk: BrExcursionDetail = itemView.findViewById<BrExcursionDetail>(R.id.excursion_duration_walk)
    private var lblDurationBike: BrExcursionDetail = itemView.findViewById<BrExcursionDetail>(R.id.excursion_duration_bike)
    private var lblDistance: BrExcursionDetail = itemView.findViewById<BrExcursionDetail>(R.id.excursion_distance)

    fun setData(tripActivity: TripActivity){
        // The name must be non-null; it is parsed as HTML, so tags and entities in it are rendered
        // rather than shown literally.
        txtName.text = Html.fromHtml(tripActivity.name!!)

        // A missing description becomes "" so that pleaseNote can still be appended after it.
        var description = if (tripActivity.description != null) tripActivity.description else ""

        // pleaseNote follows two HTML line breaks. For example, "Walk" and "Bring water" give
        // "Walk<br/> <br/> Bring water", which shows as two paragraphs. With no description, the
        // text starts with the breaks.
        description = if (tripActivity.pleaseNote != null) "$description<br/> <br/> "+tripActivity.pleaseNote else description

        txtDescription.text = Html.fromHtml(description)
        // A null whatSee leaves the text from a previous binding in place, but the hideIfNull call
        // below hides its whole section, so that text is not shown.
        if (tripActivity.whatSee != null) {
            txtWhatToSee.text = Html.fromHtml(tripActivity.whatSee)
        }
        if (tripActivity.whatVisit != null) {
            txtWhatToVisit.text = Html.fromHtml(tripActivity.whatVisit)
        }

        // Total, bus, walk and bike come from the duration; without one their rows are hidden.
        lblDuration.setText(tripActivity.duration?.total)
        lblLevelDifficulty.setText(tripActivity.difficulty)
        lblDurationBus.setText(tripActivity.duration?.bus)
        lblDurationWalk.setText(tripActivity.duration?.walk)
        lblDurationBike.setText(tripActivity.duration?.bike)
        lblDistance.setText(tripActivity.distance)

        // Only an activity named exactly "Embarkation" gets an empty time; the match is on the
        // exact, case-sensitive name string.
        if (tripActivity.name == "Embarkation") {
            lblExcursionTime.setText("")
        } else {
            lblExcursionTime.setText(tripActivity.timeOfDay)
        }

        // The arrow is turned 90 degrees when expanded and 0 when collapsed. It is set on every
        // bind because a reused holder keeps its last rotation.
        imgArrow.setRotation(if (tripActivity.isExpand) 90f else 0f)
        layoutMoreInfo.visibility = if (tripActivity.isExpand) View.VISIBLE else View.GONE
        hideIfNull(layoutWhatSee, tripActivity.whatSee)
        hideIfNull(layoutWhatVisit, tripActivity.whatVisit)
    }

    /**
     * Any non-null value, even an empty string, keeps the view visible; only null hides it.
     */
    fun hideIfNull(view: View, value: String?){
        view.visibility = if (value != null) View.VISIBLE else View.GONE
    }

    /**
     * The listener covers the whole item view, and the reported adapterPosition can be
     * RecyclerView.NO_POSITION if the item was removed before the click is handled.
     */
    fun setListener(recyclerItemClickListener: RecyclerItemClickListener){
        itemView.setOnClickListener { view: View? ->
            recyclerItemClickListener.onItemClickListener(view,adapterPosition)
        }
    }
}
