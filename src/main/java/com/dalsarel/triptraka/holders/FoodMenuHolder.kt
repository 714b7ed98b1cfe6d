/*
 * Fills a dining menu row with the meal name and shows whether its file is downloaded, downloading
 * or not yet fetched. Clicks on the main layout reach the listener with the current adapter
 * position.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.DiningMenu

class FoodMenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    private val txtDownloading: TextView = itemView.findViewById(R.id.txt_loading_progress)
    private val imgIcon: ImageView = itemView.findViewById(R.id.img_icon)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)

    fun setData(foodMenu: DiningMenu) {
        txtTitle.text = foodMenu.mealName
        // The share icon appears once the menu is downloaded; until then the download icon is
        // shown.
        imgIcon.setImageResource(if (foodMenu.isDownloaded) R.drawable.ic_share_daily_cruise else R.drawable.ic_download)
        // The progress label needs isDownloading true and isDownloaded false; every other
        // combination removes it from the layout.
        txtDownloading.visibility = if (foodMenu.isDownloading && !foodMenu.isDownloaded) View.VISIBLE else View.GONE
        // A progress of 100 reads "Downloading 100%"; "%%" prints a literal percent sign.
        txtDownloading.text = String.format("Downloading %d%%", foodMenu.downloadProgress)
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
        vgMainLayout.setOnClickListener { v -> itemClickListener.onItemClickListener(v, adapterPosition) }
    }

}
