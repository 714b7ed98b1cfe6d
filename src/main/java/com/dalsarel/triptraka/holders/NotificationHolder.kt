/*
 * Binds a notification row. setData stores the item and fills in the message. It shows the date
 * and the survey label only when their fields are present, and sets the line limit and text colour
 * from the expanded and viewed flags. setListener sends taps on the whole row and on the survey
 * label to one listener, which can tell them apart by the view it receives.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.NotificationItem

class NotificationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imgIcon: ImageView = itemView.findViewById(R.id.img_icon)
    private val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    private val txtDescription: TextView =
        itemView.findViewById(R.id.txt_description)
    private val txtDate: TextView = itemView.findViewById(R.id.txt_date)
    private val txtCompleteSurvey: TextView = itemView.findViewById(R.id.txt_survey)

    /**
     * Set by setData; reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationItem: NotificationItem

    fun setData(notificationItem: NotificationItem) {
        this.notificationItem = notificationItem

        txtDescription.text = notificationItem.message
        if (notificationItem.date != null) {
            txtDate.visibility = View.VISIBLE
            txtDate.text = notificationItem.readableDate()
        } else {
            // GONE rather than INVISIBLE, so a row without a date takes no space for it.
            txtDate.visibility = View.GONE
        }
        if (notificationItem.surveyId != null) {
            txtCompleteSurvey.visibility = View.VISIBLE
            txtCompleteSurvey.text =
                if (notificationItem.surveyCompleted) "Completed ✓" else "Continue →"
        } else {
            txtCompleteSurvey.visibility = View.GONE
        }
        if (notificationItem.isExpanded) {
            txtDescription.maxLines = 100
        } else {
            txtDescription.maxLines = 2
        }

        // viewed must be non-null here or !! throws; only a viewed, collapsed item is greyed, so
        // expanding it always shows black text.
        val textColor =
            if (notificationItem.viewed!! && !notificationItem.isExpanded) R.color.colorDarkGrey else android.R.color.black
        txtTitle.setTextColor(ContextCompat.getColor(itemView.context, textColor))
        txtDescription.setTextColor(ContextCompat.getColor(itemView.context, textColor))

        if ("amacruiser" == "holidayVacations") {
            txtTitle.text = "Holiday Vacations"
        }
    }

    fun setListener(recyclerItemClickListener: RecyclerItemClickListener) {
        itemView.setOnClickListener { view ->
            recyclerItemClickListener.onItemClickListener(view, adapterPosition)
        }
        txtCompleteSurvey.setOnClickListener { view ->
            recyclerItemClickListener.onItemClickListener(view, adapterPosition)
        }
    }
}
