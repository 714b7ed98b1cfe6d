/*
 * Caches a gallery cell's picture and selection checkbox so the adapter can bind and toggle them
 * without repeating lookups.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R

class GalleryViewHolder(val containerView: View)
  : RecyclerView.ViewHolder(containerView) {
    var imageView: ImageView = containerView.findViewById(R.id.img_picture)
    var viewChecked: CheckBox = containerView.findViewById(R.id.chk_selected)
}
