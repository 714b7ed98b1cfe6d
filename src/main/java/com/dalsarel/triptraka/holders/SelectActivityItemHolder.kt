/*
 * Renders one day of trip activities as a RecyclerView row: a title with the first activity's
 * place and date, then activities sorted into morning, afternoon, evening, full-day and catch-all
 * sections, each built from code on every bind. setData clears the five section layouts, then
 * walks the activities in list order and adds either a plain name row or a row with per-guest
 * selection controls. The selection state is read from activityData.selectedActivities. Changes
 * are reported to the listener along with adapterPosition and are never written back here. Expand
 * and collapse flip the activity's own isExpand flag and ask the adapter to rebind this position,
 * so the views are always rebuilt from model state.
 */
package com.dalsarel.triptraka.holders

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.adapters.BrRecyclerAdapter
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.interfaces.OnActivitySelectionResponseListener
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.ActivityData
import com.dalsarel.triptraka.models.TripActivity
import com.dalsarel.triptraka.widgets.BrCheckbox
import com.dalsarel.triptraka.widgets.BrTextView

/**
 * Holds no selection state of its own; every bind discards the old child views and rebuilds them
 * from the ActivityData passed to setData.
 */
class SelectActivityItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val txtName: BrTextView = itemView.findViewById(R.id.txt_place)
    private val layoutName: RelativeLayout = itemView.findViewById(R.id.layout_name)
    private val imgArrow: ImageView = itemView.findViewById(R.id.img_arrow)
    /**
     * Section containers, one per time-of-day bucket. Each is emptied at the start of setData, so
     * its child count doubles as a "section title added yet" flag.
     */
    private val layoutMorning: LinearLayout = itemView.findViewById(R.id.layout_morning)
    private val layoutAfternoon: LinearLayout = itemView.findViewById(R.id.layout_afternoon)
    private val layoutEvening: LinearLayout = itemView.findViewById(R.id.layout_evening)
    private val layoutFullDay: LinearLayout = itemView.findViewById(R.id.layout_fullday)
    private val layoutPrePost: LinearLayout = itemView.findViewById(R.id.layout_prepost)

    /**
     * Shown only while activityData.isExpanded is true; it holds the section layouts above.
     */
    private val layoutContent: LinearLayout = itemView.findViewById(R.id.layout_content)

    /**
     * Assigned by setData. The row click handlers call notifyItemChanged on it, which makes the
     * adapter call setData again for this position.
     */
    lateinit var adapter: BrRecyclerAdapter

    /**
     * Assigned by setData; receives every selection change made in the rows built here.
     */
    lateinit var listener: OnActivitySelectionResponseListener

    /**
     * Read only when checkboxes are created, to set their enabled state.
     */
    var isEditable: Boolean = false
    /**
     * Matched exactly and case-sensitively against TripActivity.timeOfDay, and also used as the
     * section titles. Any other value, including null, lands in the pre/post section.
     */
    val strMorning = "Morning"
    val strAfternoon = "Afternoon"
    val strEvening = "Evening"
    val strFullDay = "Full Day"

    /**
     * Binds one group of activities. It must run before any click handler built here can fire,
     * because those handlers use adapter and listener. It expects activities to be non-empty and
     * every activity name to be non-null.
     */
    @SuppressLint("RtlHardcoded")
    fun setData(
        activityData: ActivityData,
        adapter: BrRecyclerAdapter,
        listener: OnActivitySelectionResponseListener,
        isEditable: Boolean
    ) {
        this.adapter = adapter
        this.listener = listener
        this.isEditable = isEditable


        imgArrow.visibility = View.GONE
        // Holders are recycled, so without these calls rows from an earlier bind would pile up
        // under the new ones.
        layoutMorning.removeAllViews()
        layoutAfternoon.removeAllViews()
        layoutEvening.removeAllViews()
        layoutFullDay.removeAllViews()
        layoutPrePost.removeAllViews()

        // The header arrow is hidden, but its rotation is still kept in step with the expanded
        // flag: -180 degrees when expanded, 0 when collapsed.
        imgArrow.rotation = if (activityData.isExpanded) -180f else 0f


        // first() throws on an empty activities list. The date is parsed with the pattern
        // yyyy-MM-dd, so a date in another format depends on how Utils handles it.
        val fTime = activityData.activities.first()
        val readableDateWithDay = Utils.getReadableDateWithDay(fTime.date, "yyyy-MM-dd")

        txtName.text = "${fTime.poiName} - $readableDateWithDay"

        layoutContent.visibility = if (activityData.isExpanded) View.VISIBLE else View.GONE

        val morningItems = activityData.activities.filter { it.timeOfDay == strMorning }
        val afternoonItems = activityData.activities.filter { it.timeOfDay == strAfternoon }
        val eveningItems = activityData.activities.filter { it.timeOfDay == strEvening }
        val fulldayItems = activityData.activities.filter { it.timeOfDay == strFullDay }

        // Each counter counts only the rows that get selection controls in its section. Index 0 is
        // what triggers the guest header, so embarkation-style rows never produce one. Example:
        // morning holds an embarkation and then two tours, so the embarkation gets a plain row,
        // the first tour gets index 0 plus the header, and the second tour gets index 1.
        var mPos = 0
        var fPos = 0
        var aPos = 0
        var pPos = 0
        var ePos = 0


        // Rows within a section follow list order. The order of the sections themselves is fixed
        // by the layout, not by this loop.
        activityData.activities.forEach { activity ->


            if (activity.timeOfDay == strMorning) {

                // The section title goes in first, and only once, because the layout was just
                // cleared.
                if (layoutMorning.childCount == 0)
                    buildTextViewDay(strMorning, layoutMorning)
                // The test uses lowercase substring matching, so a name containing "embarkation"
                // anywhere, which includes "disembarkation", gets a plain row with no selection
                // controls. A null name throws here.
                if (activity.name!!.lowercase().contains("embarkation") || activity.name!!.lowercase()
                        .contains("disembarkation")
                ) {
                    buildActivityName(activity, layoutMorning)
                } else {
                    buildActivityWithCheckBox(activityData, mPos, activity, morningItems, layoutMorning)
                    mPos++
                }

            } else if (activity.timeOfDay == strFullDay) {

                if (layoutFullDay.childCount == 0)
                    buildTextViewDay(strFullDay, layoutFullDay)

                if (activity.name!!.lowercase().contains("embarkation") || activity.name!!.lowercase()
                        .contains("disembarkation")
                ) {
                    buildActivityName(activity, layoutFullDay)
                } else {
                    buildActivityWithCheckBox(activityData, fPos, activity, fulldayItems, layoutFullDay)
                    fPos++
                }

            } else if (activity.timeOfDay == strAfternoon) {

                if (layoutAfternoon.childCount == 0)
                    buildTextViewDay(strAfternoon, layoutAfternoon)

                if (activity.name!!.lowercase().contains("embarkation") || activity.name!!.lowercase()
                        .contains("disembarkation")
                ) {
                    buildActivityName(activity, layoutAfternoon)
                } else {
                    buildActivityWithCheckBox(activityData, aPos, activity, afternoonItems, layoutAfternoon)
                    aPos++
                }

            } else if (activity.timeOfDay == strEvening) {

                if (layoutEvening.childCount == 0)
                    buildTextViewDay(strEvening, layoutEvening)
                if (activity.name!!.lowercase().contains("embarkation") || activity.name!!.lowercase()
                        .contains("disembarkation")
                ) {
                    buildActivityName(activity, layoutEvening)
                } else {
                    buildActivityWithCheckBox(activityData, ePos, activity, eveningItems, layoutEvening)
                    ePos++
                }

            } else {
                // Catches every timeOfDay outside the four labels. Only the first such activity's
                // label becomes the title, and a null label gives an empty title.
                if (layoutPrePost.childCount == 0)
                    buildTextViewDay(activity.timeOfDay ?: "", layoutPrePost)
                if (activity.name!!.lowercase().contains("embarkation") || activity.name!!.lowercase()
                        .contains("disembarkation")
                ) {
                    buildActivityName(activity, layoutPrePost)
                } else {
                    buildActivityWithCheckBox(activityData, pPos, activity, eveningItems, layoutPrePost)
                    pPos++
                }
            }
        }

    }

    /**
     * Adds a bold, 16sp section title as a plain child of the section layout.
     */
    fun buildTextViewDay(text: String, layout: LinearLayout) {
        val brTextView = BrTextView(itemView.context)
        brTextView.text = text
        brTextView.setTypeface(null, Typeface.BOLD)
        brTextView.textSize = 16f

        layout.addView(brTextView)
    }

    /**
     * Builds a selection-free row: an arrow plus the activity name, followed by a TripActivityView
     * for that activity. Tapping the row flips activity.isExpand and rebinds the whole holder. On
     * that rebind the arrow is drawn at 90 degrees when expanded and at 0 when collapsed.
     */
    fun buildActivityName(activity: TripActivity, layout: LinearLayout) {
        val layoutActivityName = LinearLayout(itemView.context)
        val paramsEl = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // Raw integers in LayoutParams are pixels, not dp, so these sizes change with screen
        // density.
        paramsEl.topMargin = 10
        paramsEl.bottomMargin = 10
        layoutActivityName.orientation = LinearLayout.HORIZONTAL
        layoutActivityName.layoutParams = paramsEl
        layoutActivityName.setOnClickListener {
            activity.isExpand = !activity.isExpand
            adapter.notifyItemChanged(adapterPosition)
        }

        val arrowParams = LinearLayout.LayoutParams(30, 30)
        arrowParams.marginEnd = 10
        arrowParams.gravity = Gravity.CENTER

        val arrowView = ImageView(itemView.context).apply {
            setImageResource(R.drawable.ic_arrow)
            layoutParams = arrowParams
            rotation = if (activity.isExpand) 90f else 0f
        }

        val text = BrTextView(itemView.context)
        text.text = activity.name
        text.textSize = 14f
        val paramsName = LinearLayout.LayoutParams(
            0,
            LayoutParams.WRAP_CONTENT
        )
        paramsName.gravity = Gravity.CENTER_HORIZONTAL
        paramsName.weight = 1f
        text.layoutParams = paramsName

        layoutActivityName.addView(arrowView)
        layoutActivityName.addView(text)

        val layoutDetail = TripActivityView(itemView.context)
        layoutDetail.setData(activity)
        layoutDetail.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        layout.addView(layoutActivityName)
        layout.addView(layoutDetail)

    }

    /**
     * Builds one selectable activity: an optional guest header, then a row whose controls depend
     * on guestList.size. One guest gets one checkbox, two guests get one checkbox each, and more
     * than two get a single summary icon. With no guests the row gets no control at all. Pace
     * rows, the detail view and a divider follow the row.
     */
    @SuppressLint("RtlHardcoded")
    private fun buildActivityWithCheckBox(
        activityData: ActivityData,
        index: Int,
        activity: TripActivity,
        activitiesTimeOfDay: List<TripActivity>,
        layout: LinearLayout
    ) {


        val guestList = activityData.guestList
        var guestIds: ArrayList<String> = arrayListOf()
        var paces: HashMap<String, String> = hashMapOf()

        // Selection is looked up by activity id. When there is no match, guestIds and paces stay
        // empty, so every control shows as unselected.
        val filterActivity = activityData.selectedActivities.firstOrNull { it.id == activity.id }
        if (filterActivity != null) {
            guestIds = filterActivity.guestIds
            paces = filterActivity.paces
        }

        //Header
        if (index == 0) {
            // The header is only built for the first selectable row in a section. A weight-1
            // filler pushes 130-pixel columns to the right edge so that they line up over the
            // 130-pixel controls in the rows below.
            val headerLayout = LinearLayout(itemView.context)
            headerLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            headerLayout.orientation = LinearLayout.HORIZONTAL


            val fillView = View(itemView.context)
            val layoutParamsFill = LinearLayout.LayoutParams(0, 40)
            layoutParamsFill.weight = 1f

            fillView.layoutParams = layoutParamsFill


            val textView1 = BrTextView(itemView.context)
            val paramsChk = LinearLayout.LayoutParams(
                130,
                LayoutParams.WRAP_CONTENT
            )
            textView1.layoutParams = paramsChk

            // Guest names for two guests use 8sp, while the "Guests (n)" label uses 10sp.
            textView1.textSize = if (guestList.size == 2) 8f else 10f
            textView1.gravity = Gravity.CENTER_HORIZONTAL
            textView1.text = ""

            headerLayout.addView(fillView)
            // With exactly two guests, both names become column titles. With one guest the header
            // holds only the filler, so it shows nothing.
            if (guestList.size == 2) {
                textView1.text = guestList[0].name
                headerLayout.addView(textView1)
            }


            if (guestList.size > 1) {
                val textView2 = BrTextView(itemView.context)
                textView2.layoutParams = LinearLayout.LayoutParams(
                    130,
                    LayoutParams.WRAP_CONTENT
                )
                textView2.textSize = if (guestList.size == 2) 8f else 10f
                textView2.gravity = Gravity.CENTER_HORIZONTAL
                // Example: with four guests, this single column reads "Guests (4)" above the
                // summary icon.
                if (guestList.size > 2)
                    textView2.text = "Guests (${guestList.size})"
                else
                    textView2.text = guestList[1].name

                headerLayout.addView(textView2)
            }


            layout.addView(headerLayout)
        }

        //Body
        val layoutActivityName = LinearLayout(itemView.context)
        val paramsEl = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )


        paramsEl.topMargin = 10
        paramsEl.bottomMargin = 10
        layoutActivityName.orientation = LinearLayout.HORIZONTAL
        layoutActivityName.layoutParams = paramsEl
        // Same expand toggle as in buildActivityName: flip the model flag, then rebind this
        // adapter position.
        layoutActivityName.setOnClickListener {
            activity.isExpand = !activity.isExpand
            adapter.notifyItemChanged(adapterPosition)
        }

        val arrowParams = LinearLayout.LayoutParams(30, 30)
        arrowParams.marginEnd = 10
        arrowParams.gravity = Gravity.CENTER

        val arrowView = ImageView(itemView.context).apply {
            setImageResource(R.drawable.ic_arrow)
            layoutParams = arrowParams
            rotation = if (activity.isExpand) 90f else 0f
        }


        val text = BrTextView(itemView.context)
        text.text = activity.name
        text.textSize = 14f
        val paramsName = LinearLayout.LayoutParams(
            0,
            LayoutParams.WRAP_CONTENT
        )
        paramsName.gravity = Gravity.CENTER
        paramsName.weight = 1f
        text.layoutParams = paramsName

        layoutActivityName.addView(arrowView)
        layoutActivityName.addView(text)


        // With one guest, the box is checked when that guest's id is in guestIds. On a tap, the
        // box's checked state at that moment decides whether actionSelected with true or
        // actionUnchecked is reported.
        if (guestList.size == 1) {
            val paramsChk = LinearLayout.LayoutParams(
                130,
                LayoutParams.WRAP_CONTENT
            )
            paramsChk.gravity = Gravity.CENTER_HORIZONTAL

            val chkEvent = BrCheckbox(itemView.context)
            chkEvent.layoutParams = paramsChk
            chkEvent.isEnabled = isEditable

            if (guestList.isNotEmpty())
                chkEvent.isChecked = guestIds.size == guestList.size
            else
                chkEvent.isChecked = filterActivity != null

            chkEvent.setOnClickListener {
                if (chkEvent.isChecked) {
                    listener.actionSelected(adapterPosition, true, activity)
                } else {
                    listener.actionUnchecked(adapterPosition, activity)
                }
            }

            layoutActivityName.addView(chkEvent)
        }

        // With more than two guests there are no checkboxes. The icon summarises how many guests
        // are selected: none uses the grey add-guest icon, one, two, and three or more each use
        // their own icon tinted with the primary colour. A tap calls actionSelected with false, so
        // the listener chooses guests itself.
        if (guestList.size > 2) {
            val paramsChk = LinearLayout.LayoutParams(
                130,
                70
            )
            paramsChk.gravity = Gravity.CENTER_HORIZONTAL

            val imgGuestSelect = ImageView(itemView.context)
            imgGuestSelect.layoutParams = paramsChk


            when {
                guestIds.isEmpty() -> {
                    imgGuestSelect.setImageResource(R.drawable.ic_add_guest)
                    imgGuestSelect.setColorFilter(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorDarkGrey
                        )
                    );
                }
                guestIds.size == 1 -> {
                    if (guestList.size > 1)
                        imgGuestSelect.setImageResource(R.drawable.ic_selected_guest)
                    else
                        imgGuestSelect.setImageResource(R.drawable.ic_guest1)

                    imgGuestSelect.setColorFilter(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorPrimary
                        )
                    );
                }
                guestIds.size == 2 -> {
                    imgGuestSelect.setImageResource(R.drawable.ic_guest2)
                    imgGuestSelect.setColorFilter(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorPrimary
                        )
                    );
                }
                guestIds.size >= 3 -> {
                    imgGuestSelect.setImageResource(R.drawable.ic_guest3)
                    imgGuestSelect.setColorFilter(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorPrimary
                        )
                    );
                }

            }

            imgGuestSelect.setOnClickListener {
                listener.actionSelected(adapterPosition, false, activity)
            }


            layoutActivityName.addView(imgGuestSelect)
        }

        // With two guests, each box reflects whether its own guest's id is in guestIds. A tap
        // reports that guest's id and the box's new checked state. A null guest id throws inside
        // the click handler.
        if (guestList.size == 2) {
            val paramsChk = LinearLayout.LayoutParams(
                130,
                LayoutParams.WRAP_CONTENT
            )
            paramsChk.gravity = Gravity.CENTER_HORIZONTAL

            val chkEvent = BrCheckbox(itemView.context)
            chkEvent.layoutParams = paramsChk
            chkEvent.isEnabled = isEditable
            chkEvent.isChecked = guestIds.contains(guestList[0].id)

            chkEvent.setOnClickListener {
                listener.actionGuestSelected(
                    adapterPosition,
                    guestList[0].id!!,
                    activity,
                    chkEvent.isChecked
                )
            }


            val paramsChk1 = LinearLayout.LayoutParams(
                130,
                LayoutParams.WRAP_CONTENT
            )
            paramsChk1.gravity = Gravity.CENTER_HORIZONTAL

            val chkEvent1 = BrCheckbox(itemView.context)
            chkEvent1.layoutParams = paramsChk1
            chkEvent1.isEnabled = isEditable
            chkEvent1.isChecked= guestIds.contains(guestList[1].id)

            chkEvent1.setOnClickListener {
                listener.actionGuestSelected(adapterPosition, guestList[1].id!!, activity, chkEvent1.isChecked)
            }

            layoutActivityName.addView(chkEvent)
            layoutActivityName.addView(chkEvent1)
        }

        // The final child order in the section is: this row, any pace rows, the detail view, then
        // the divider.
        layout.addView(layoutActivityName)

        val divider = View(itemView.context)
        divider.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1
        )
        divider.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.colorLightGrey))

        val layoutDetail = TripActivityView(itemView.context)
        layoutDetail.setData(activity)
        layoutDetail.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        //Show each selected guest's pace when the activity offers more than one pace
        if (activity.paces!!.size > 1) {

            // Only guests that are both selected and have an entry in paces get a row. A throw
            // happens here when activity.paces is null.
            guestIds.forEach { gid ->


                if (paces.containsKey(gid)) {
                    // first() throws if a selected guest id is missing from guestList.
                    val guest = guestList.first { it.id == gid }
                    val layoutPaceName = LinearLayout(itemView.context)
                    val paceRowParams = LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                    )
                    // The 40-pixel left margin indents the pace rows under the activity row.
                    paceRowParams.topMargin = 10
                    paceRowParams.bottomMargin = 10
                    paceRowParams.leftMargin = 40
                    paceRowParams.rightMargin = 20
                    layoutPaceName.orientation = LinearLayout.HORIZONTAL
                    layoutPaceName.layoutParams = paceRowParams

                    val textName = BrTextView(itemView.context)
                    textName.text = guest.name
                    textName.textSize = 10f


                    val pace = paces[gid]
                    var paceName = ""


                    val paramsIcon = LinearLayout.LayoutParams(
                        50,
                        50
                    )

                    paramsIcon.gravity = Gravity.CENTER
                    val imgPace = ImageView(itemView.context)
                    // A pace code other than REG, GEN or ACT leaves paceName empty and the icon
                    // blank, so the row reads " - " plus the guest name.
                    when (pace) {
                        "REG" -> {
                            paceName = "Regular"
                            imgPace.setImageResource(R.drawable.pace_standard)
                        }
                        "GEN" -> {
                            paceName = "Gentle"
                            imgPace.setImageResource(R.drawable.pace_gentle)
                        }
                        "ACT" -> {
                            paceName = "Active"
                            imgPace.setImageResource(R.drawable.pace_active)
                        }
                    }
                    imgPace.layoutParams = paramsIcon


                    // The pace icon is tinted with the primary colour whichever pace drawable was
                    // picked.
                    imgPace.imageTintList =
                        AppCompatResources.getColorStateList(itemView.context, R.color.colorPrimary);

                    val txtPaceName = BrTextView(itemView.context)
                    // A row reads as the icon, then for example "Gentle - ", then the guest's
                    // name.
                    txtPaceName.text = "$paceName - "
                    txtPaceName.textSize = 10f
                    txtPaceName.setTextColor(itemView.context.resources.getColor(R.color.colorPrimary))

                    layoutPaceName.addView(imgPace)
                    layoutPaceName.addView(txtPaceName)
                    layoutPaceName.addView(textName)
                    layout.addView(layoutPaceName)
                }


            }


        }

        // These are added after the pace rows, so the detail view and divider always close off the
        // activity's block.
        layout.addView(layoutDetail)
        layout.addView(divider)
    }


    /**
     * Wires the title area to report taps separately from setData. adapterPosition is read at tap
     * time, so it reflects moves made after binding, and it is RecyclerView.NO_POSITION if the
     * holder is no longer bound.
     */
    fun setListener(itemClickListener: RecyclerItemClickListener) {
        layoutName.setOnClickListener {
            itemClickListener.onItemClickListener(it, adapterPosition)
        }
    }


}
