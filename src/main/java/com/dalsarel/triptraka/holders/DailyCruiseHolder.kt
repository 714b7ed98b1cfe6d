/*
 * Binds one daily cruise entry into a row, titled by its readable date, with an icon and progress
 * label that follow its download state. Row taps report the holder's position to the listener.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.DailyCruiser

class DailyCruiseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    private val txtDownloading: TextView = itemView.findViewById(R.id.txt_loading_progress)
    private val imgIcon: ImageView = itemView.findViewById(R.id.img_icon)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)

    fun setData(dailyCruise: DailyCruiser) {
        txtTitle.text = dailyCruise.readableDate
        // isDownloaded alone picks the icon: the share icon once downloaded, the download icon
        // before.
        imgIcon.setImageResource(if (dailyCruise.isDownloaded) R.drawable.ic_share_daily_cruise else R.drawable.ic_download)
        // Visible only for an item that is downloading and not yet done; true for both flags still
        // hides the label.
        txtDownloading.visibility = if (dailyCruise.isDownloading && !dailyCruise.isDownloaded) View.VISIBLE else View.GONE
        // Set on every bind so a recycled row never keeps another item's percent; a progress of 7
        // reads "Downloading 7%".
        txtDownloading.text = String.format("Downloading %d%%", dailyCruise.downloadProgress)
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
        vgMainLayout.setOnClickListener { v -> itemClickListener.onItemClickListener(v, adapterPosition) }
    }

}
