/*
 * Shows one image page per TripUpdate in a ViewPager, using a layout from the caller.
 * instantiateItem inflates a page, adds it to the container, loads either the remote image or the
 * local file through Glide, and returns the page view itself as its key. isViewFromObject matches
 * that key by identity, and destroyItem removes the view.
 */
package com.dalsarel.triptraka.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.TripUpdate
import java.util.ArrayList

class TripUpdateAdapter(private val context: Context, private val imageSlides: ArrayList<TripUpdate>, val layout:Int): PagerAdapter() {

    var itemClickListener: RecyclerItemClickListener? = null

    override fun getCount(): Int {
        return imageSlides.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The key returned by instantiateItem is the page view itself, so identity is the right
        // test.
        return obj === view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The supplied layout must contain an ImageView with id img_slide.
        val view = LayoutInflater.from(context).inflate(layout, null)
        val bannerImage = view.findViewById<ImageView>(R.id.img_slide)
        container.addView(view)
        val update = imageSlides[position]
        // A new GlideHelper is made for each page and used only to build the remote URL.
        val glideHelper = GlideHelper(context)
        // An update that has finished uploading and has a non-empty image loads the remote URL. A
        // pending upload, or one with no image, loads localImage instead.
        if (!update.isPendingUpload && !update.image.isNullOrEmpty()) {
            val glideUrl = glideHelper.getGlideUrl(update.image)
            GlideApp.with(context)
                .load(glideUrl)
                .into(bannerImage)
        } else {
            // 30000 ms request timeout. The 0.5 thumbnail shows a half-size preview first, and
            // DATA caches the original fetched data.
            val mOptions = RequestOptions().timeout(30000)
            GlideApp.with(context)
                .setDefaultRequestOptions(mOptions)
                .load(update.localImage)
                .thumbnail(0.5f)
                .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(bannerImage)
        }
        // A tap reports this page's position, and does nothing if no listener is set.
        bannerImage.setOnClickListener {
            itemClickListener?.onItemClickListener(it, position)
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }
}
