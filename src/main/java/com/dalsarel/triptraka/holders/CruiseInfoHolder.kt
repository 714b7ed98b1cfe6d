/*
 * Binds a cruise-info row whose icon and progress label reflect its download state. Taps on the
 * main layout are passed to the listener with the position read at click time.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.CruiseInfo

class CruiseInfoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    private val txtDownloading: TextView = itemView.findViewById(R.id.txt_loading_progress)
    private val imgIcon: ImageView = itemView.findViewById(R.id.img_icon)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)

    fun setData(cruiseInfo: CruiseInfo) {
        txtTitle.text = cruiseInfo.title
        // A downloaded item shows the share icon; any other item shows the download icon.
        imgIcon.setImageResource(if (cruiseInfo.isDownloaded) R.drawable.ic_share_daily_cruise else R.drawable.ic_download)
        // The label shows only while a download runs and the item is not yet downloaded, so a
        // finished item hides it even if isDownloading stays true.
        txtDownloading.visibility = if (cruiseInfo.isDownloading && !cruiseInfo.isDownloaded) View.VISIBLE else View.GONE
        // The text is updated even while hidden, so it is current when shown; a progress of 42
        // gives "Downloading 42%".
        txtDownloading.text = String.format("Downloading %d%%", cruiseInfo.downloadProgress)
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
        vgMainLayout.setOnClickListener { v -> itemClickListener.onItemClickListener(v, adapterPosition) }
    }

}
