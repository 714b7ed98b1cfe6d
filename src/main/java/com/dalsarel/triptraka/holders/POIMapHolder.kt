/*
 * Shows a point-of-interest map image in a RecyclerView row. setData loads the map path through
 * Glide as a centre-cropped bitmap, or clears the view and shows a placeholder when the path is
 * null or empty. setListener forwards taps on the main layout with the current adapter position.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.POIMapResult

class POIMapHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imgMap: ImageView = itemView.findViewById(R.id.img_map)
    private val vgMainLayout: ViewGroup = itemView.findViewById(R.id.layout_main)

    fun setData(poiMap: POIMapResult) {
        if (!poiMap.path.isNullOrEmpty()) {
            val glideUrl = GlideHelper(itemView.context).getGlideUrl(poiMap.path)
            val options = RequestOptions().centerCrop()
            GlideApp.with(itemView.context)
                .asBitmap()
                .apply(options)
                .load(glideUrl)
                .into(imgMap)
        } else {
            // Cancels any load still pending from an earlier bind, so it cannot replace the
            // placeholder in this recycled view.
            GlideApp.with(itemView.context).clear(imgMap)
            imgMap.setImageResource(R.drawable.ic_no_image_thumb)
        }
    }

    fun setListener(itemClickListener: RecyclerItemClickListener) {
        vgMainLayout.setOnClickListener { view ->
            itemClickListener.onItemClickListener(view, adapterPosition)
        }
    }
}
