/*
 * Shows a single map image, loaded from the map_url intent extra, in a zoomable PhotoView with a
 * close button that acts like back. iniData stores the URL and iniViews starts the Glide load, so
 * the URL must be read before the views are set up.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.ImageButton
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.GlideApp
import com.github.chrisbanes.photoview.PhotoView

class ViewDestinationMapPage : BrBaseActivity() {

    private lateinit var imgMap: PhotoView
    private var mapUrl: String? = null

    override fun contentLayoutResource(): Int {
        return R.layout.content_destination_map
    }

    override fun setOrientation() {

    }

    override fun iniData() {
        super.iniData()
        setHasToolbar(false)
        mapUrl = intent.getStringExtra("map_url")
    }

    override fun iniViews() {
        super.iniViews()
        val closeBtn = findViewById<ImageButton>(R.id.btn_close)
        imgMap = findViewById<PhotoView>(R.id.img_slide)
        closeBtn.setOnClickListener(this)

        // A null or empty URL skips loading and leaves the view blank. Otherwise the request times
        // out after 30000 ms and shows the placeholder meanwhile. It also caches the downloaded
        // original data on disk, so reopening the same URL can skip the network.
        if (!mapUrl.isNullOrEmpty()) {
            GlideApp.with(this)
                .setDefaultRequestOptions(RequestOptions().timeout(30000))
                .load(mapUrl)
                .optionalFitCenter()
                .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(imgMap)
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_close -> this.onBackPressed()
        }
    }
}
