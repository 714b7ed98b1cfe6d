/*
 * Binds a guest e-document row, switching its icon and progress text by download state. Taps on
 * the main layout go to the listener together with the holder's position at click time.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.GuestDoc

class GuestEDocHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    private val txtDownloading: TextView = itemView.findViewById(R.id.txt_loading_progress)
    private val imgIcon: ImageView = itemView.findViewById(R.id.img_icon)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)

    fun setData(guestEDoc: GuestDoc) {
        txtTitle.text = guestEDoc.title
        // Downloaded documents get the share icon and all others the download icon.
        imgIcon.setImageResource(if (guestEDoc.isDownloaded) R.drawable.ic_share_daily_cruise else R.drawable.ic_download)
        // Shown only mid-download; once isDownloaded is true the label is removed from the layout
        // whatever isDownloading says.
        txtDownloading.visibility = if (guestEDoc.isDownloading && !guestEDoc.isDownloaded) View.VISIBLE else View.GONE
        // The text is written even when the label is hidden; a progress of 55 yields "Downloading
        // 55%".
        txtDownloading.text = String.format("Downloading %d%%", guestEDoc.downloadProgress)
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
        vgMainLayout.setOnClickListener { v -> itemClickListener.onItemClickListener(v, adapterPosition) }
    }

}
