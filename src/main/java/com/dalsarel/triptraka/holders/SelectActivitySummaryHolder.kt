/*
 * Builds a summary row for one activity selection. setData looks up the matching trip activity by
 * id and writes its POI name with a readable date, plus the daytime with the activity name. It
 * then adds a horizontal row for each guest who has a pace entry, holding a tinted pace icon, an
 * optional pace word and the guest's name. These rows are built in code, so the guest container is
 * rebuilt from scratch on every bind.
 */
package com.dalsarel.triptraka.holders

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.widgets.BrTextView

class SelectActivitySummaryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var txtName: TextView = itemView.findViewById(R.id.txt_date_name)
    var txtTimeOfDay: TextView = itemView.findViewById(R.id.txt_timeofday)
    var layoutGuests: ViewGroup = itemView.findViewById(R.id.layout_guests)

    fun setData(
        item: ActivitySelectionItemRequest,
        activities: List<TripActivity>,
        guests: List<Guest>
    ) {
        // The holder is recycled, so guest rows from the previous bind must be removed before new
        // ones are added.
        layoutGuests.removeAllViews()
        // Throws NoSuchElementException if no activity matches item.id, and !! throws if an
        // activity checked before the match has a null id.
        val tripActivity = activities.first { i -> item.id == i.id!! }
        var date = Utils.getReadableDateWithDay(tripActivity.date, "yyyy-MM-dd")
        txtName.text = tripActivity.poiName + " - " + date
        txtTimeOfDay.text = item.daytime + " - " + tripActivity.name
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; these margins, like the 50 by 50 image size
        // below, are in pixels.
        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = 10
        params.bottomMargin = 10
        for (key in item.guestIds) {
            // Guests listed in guestIds without a pace entry get no row; paces must be non-null
            // whenever guestIds is non-empty.
            if (item.paces!!.containsKey(key)) {
                // Every guest id that has a pace must exist in guests, or first throws.
                val guest = guests.first { i -> key == i.id }
                val layout = LinearLayout(itemView.context)

                // Create the layout that will hold the text
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.topMargin = 10
                layoutParams.bottomMargin = 10
                layoutParams.leftMargin = 40
                layoutParams.rightMargin = 20
                layout.orientation = LinearLayout.HORIZONTAL
                layout.layoutParams = params

                // Create TextView that will display the guest's name
                val tv = BrTextView(itemView.context)
                tv.text = guest.name
                tv.textSize = 10f
                var pace = item.paces!![key]
                // date is reused from here on to hold the pace label.
                date = ""

                // Setup the image layout that will show what pace the guest is
                val layoutImageParams = LinearLayout.LayoutParams(50, 50)
                layoutImageParams.gravity = Gravity.CENTER
                val paceImageView = ImageView(itemView.context)
                // An unrecognised code leaves the label empty and the image without a drawable, so
                // the pace text reads " - ".
                when (pace) {
                    "GEN" -> {
                        date = "Gentle"
                        paceImageView.setImageResource(R.drawable.pace_gentle)
                    }
                    "REG" -> {
                        date = "Regular"
                        paceImageView.setImageResource(R.drawable.pace_standard)
                    }
                    "ACT" -> {
                        date = "Active"
                        paceImageView.setImageResource(R.drawable.pace_active)
                    }
                }
                paceImageView.layoutParams = layoutImageParams
                val color =
                    AppCompatResources.getColorStateList(itemView.context, R.color.colorPrimary)
                paceImageView.imageTintList = color

                // Setup the TextView that will show the guest's pace as words
                val tvPace = BrTextView(itemView.context)
                tvPace.text = "$date - "
                tvPace.textSize = 10f
                tvPace.setTextColor(itemView.context.resources.getColor(R.color.colorPrimary))

                // Row order is icon, optional pace word, then name; for pace "ACT" on an activity
                // with two paces, the row shows the icon, "Active - " and the guest's name.
                layout.addView(paceImageView)

                // Only show the pace text when the activity has more than one pace entry
                if (tripActivity.paces != null && tripActivity.paces!!.size > 1) {
                    layout.addView(tvPace)
                }
                layout.addView(tv)
                layoutGuests.addView(layout)
            }
        }
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {}
}
