/*
 * RecyclerView holder for one trip list row. init caches the name, date, description, logo and
 * delete views. setData fills them from a Trip, and setListener sends taps on the row and on the
 * delete button to one listener with the holder's adapter position. A trip with a GPS device shows
 * the device's name and image through Glide. Otherwise the logo resets to a placeholder, and only
 * the holidayVacations build flavor shows the trip's own thumbnail and name.
 */
package com.dalsarel.triptraka.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.BuildConfig
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.Trip
import java.util.Locale

class TripHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val txtName: TextView
    private val txtDescription: TextView
    private val txtDate: TextView
    private val imgLogo: ImageView
    private val btnDelete: ImageView
    private val context: Context


    init {
        context = itemView.context
        txtName = itemView.findViewById(R.id.txt_name)
        txtDate = itemView.findViewById(R.id.txt_date)
        imgLogo = itemView.findViewById(R.id.img_logo)
        btnDelete = itemView.findViewById(R.id.btn_delete)
        txtDescription = itemView.findViewById(R.id.txt_description)
    }

    /**
     * Date and description are always written first, and the flavor branch below may overwrite the
     * description.
     */
    fun setData(trip: Trip) {
        txtDate.text = trip.startDateReadable
        val description = trip.description
        txtDescription.text = description
        // Name and logo are set only when a GPS device is present or in the holidayVacations
        // flavor; otherwise the logo goes back to the placeholder.
        if(trip.gpsDevice!=null){

         // gpsDevice is read again at each use, so the non-null assertion is repeated after the
         // check.
         txtName.text=   trip.gpsDevice!!.name
            // override asks Glide to decode the device image at 400 by 400 pixels rather than at
            // full size.
            GlideApp.with(context)
                    .load(trip.gpsDevice!!.image)
                    .override(400, 400)
                    .into(imgLogo)

        } else {
            // Clearing cancels any pending load started for a recycled row, so it cannot replace
            // the placeholder later.
            GlideApp.with(context).clear(imgLogo)
            imgLogo.setImageResource(R.drawable.ic_no_image_thumb)

            if(BuildConfig.FLAVOR == "holidayVacations"){


                // With a null or empty thumbnail, the placeholder set above stays in place.
                if (!trip.thumbnail.isNullOrEmpty()) {
                    val helper =  GlideHelper(this.context)
                    val glideUrl = helper.getGlideUrl(trip.thumbnail!!)
                    GlideApp.with(context)
                            .load(glideUrl)
                            .into(imgLogo)
                }

                // In this flavor, name must be non-null; for example, "Rome" becomes "ROME" under
                // the default locale.
                txtName.text = trip.name!!.uppercase(Locale.getDefault())

                // The replacement is case-sensitive: "A cruise to Rome" becomes "A tour to Rome",
                // but "Cruise" is left as it is.
                txtDescription.text = description!!.replace("cruise","tour")



            }




        }
    }

    fun setListener(recyclerItemClickListener: RecyclerItemClickListener?) {
        // Both taps call the same callback, and the listener tells them apart by the view passed
        // in; with a null listener, taps do nothing.
        itemView.setOnClickListener { v -> recyclerItemClickListener?.onItemClickListener(v, adapterPosition) }
        btnDelete.setOnClickListener { v -> recyclerItemClickListener?.onItemClickListener(v, adapterPosition) }
    }
}
