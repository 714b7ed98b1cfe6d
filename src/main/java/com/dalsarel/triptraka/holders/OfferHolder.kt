/*
 * Binds an offer row: setData fills in the name and description, loads the thumbnail through Glide
 * or shows a placeholder, and reflects the download state in the action icon and a progress label;
 * setListener forwards taps on the main layout with the current adapter position.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.Offer

class OfferHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val txtName: TextView = itemView.findViewById(R.id.txt_name)
    private val imgIcon: ImageView = itemView.findViewById(R.id.img_offer)
    private val imgDownload: ImageView = itemView.findViewById(R.id.img_icon)
    private val txtDescription: TextView =
        itemView.findViewById(R.id.txt_description)
    private val txtDownloading: TextView = itemView.findViewById(R.id.txt_loading_progress)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)

    fun setData(offer: Offer) {
        txtName.text = offer.name
        txtDescription.text = offer.description

        Log.d(itemView.context, "TESTIMAGE", offer.thumbnail.toString())
        if (!offer.thumbnail.isNullOrEmpty()) {
            val glideUrl = GlideHelper(itemView.context).getGlideUrl(offer.thumbnail)
            GlideApp.with(itemView.context).load(glideUrl).into(imgIcon)
        } else {
            GlideApp.with(itemView.context).clear(imgIcon)
            imgIcon.setImageResource(R.drawable.ic_no_image_thumb)
        }

        val resource =
            if (offer.isDownloaded) R.drawable.ic_share_daily_cruise else R.drawable.ic_download
        imgDownload.setImageResource(resource)
        // Shown only while a download runs and has not finished; once isDownloaded is true the
        // share icon takes the place of the download icon.
        txtDownloading.visibility =
            if (offer.isDownloading && !offer.isDownloaded) View.VISIBLE else View.GONE
        // Set even when hidden; a progress of 42 gives "Downloading 42%", where %% yields a
        // literal percent sign.
        txtDownloading.text = java.lang.String.format("Downloading %d%%", offer.downloadProgress)
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
        vgMainLayout.setOnClickListener { view ->
            itemClickListener.onItemClickListener(view, adapterPosition)
        }
    }
}
