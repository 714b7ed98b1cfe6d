/*
 * Holds the picture, title and count views of a gallery album cell. It has no binding method, so
 * the adapter fills these fields itself.
 */
package com.dalsarel.triptraka.holders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.widgets.BrTextView

class GalleryAlbumViewHolder(val containerView: View)
  : RecyclerView.ViewHolder(containerView) {
    var imageView: ImageView = containerView.findViewById(R.id.img_picture)
    var txtTitle: BrTextView = containerView.findViewById(R.id.txt_title)
    var txtCount: BrTextView = containerView.findViewById(R.id.txt_count)
}
