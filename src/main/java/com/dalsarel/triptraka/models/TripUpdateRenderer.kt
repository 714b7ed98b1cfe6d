/*
 * Draws trip updates on a Google Map as photo markers, and groups two or more nearby updates into
 * a single marker that shows their count. Marker options first get an icon from one of two icon
 * generators. Once the marker exists, Glide loads the update's remote image, or its local image
 * when it has none. The callback puts the bitmap into that generator's single shared image view,
 * rebuilds the icon and sets it on the marker. Every load writes into the same view, so each icon
 * is made right after its own bitmap is set.
 */
package com.dalsarel.triptraka.models

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.NonNull
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator

class TripUpdateRenderer(context: Context, manager: ClusterManager<TripUpdate>, map: GoogleMap) : DefaultClusterRenderer<TripUpdate>(context, map, manager) {

    /**
     * Builds single-update icons from mImageView, which init makes its content.
     */
    private val mIconGenerator: IconGenerator = IconGenerator(context)
    /**
     * Builds cluster icons from the inflated layout; makeIcon's text argument carries the cluster
     * size.
     */
    private val mClusterIconGenerator: IconGenerator = IconGenerator(context)
    private var mImageView: ImageView
    private var mClusterImageView: ImageView
    /**
     * Icon side length in pixels, read from a dimension resource in init.
     */
    private var mDimension: Int = 0
    /**
     * Read once at construction; the `!!` throws if the application instance or its current
     * activity is null.
     */
    val activity: Activity = MainApplication.instance!!.currentActivity!!
    /**
     * Holds the icon from the latest finished single-update load, whichever marker it belongs to.
     */
    var icon: Bitmap? = null

    init {
        val multiProfile = activity.layoutInflater.inflate(R.layout.view_tripupdate_map, null)
        mClusterIconGenerator.setContentView(multiProfile)
        // The layout must hold a view with id image that is an ImageView, or this cast throws.
        mClusterImageView = multiProfile.findViewById<View>(R.id.image) as ImageView

        mImageView = ImageView(context)
        // getDimension returns pixels as a float and toInt truncates, so 48.7 becomes 48.
        mDimension = context.resources.getDimension(R.dimen.tripupdate_size_in_map).toInt()
        mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
        mImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        mIconGenerator.setContentView(mImageView)

    }

    override fun onBeforeClusterItemRendered(item: TripUpdate, markerOptions: MarkerOptions) {
        // No image has loaded for this item yet, so the icon shows whatever the shared view holds:
        // empty, or the last bitmap set for another update.
        val icon = mIconGenerator.makeIcon()
        markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(item.message)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<TripUpdate>, markerOptions: MarkerOptions) {
        // The count is drawn as text, so a cluster of 5 updates shows "5".
        val icon = mClusterIconGenerator.makeIcon(cluster!!.size.toString())
        markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(icon))
    }

    override fun onClusterItemRendered(clusterItem: TripUpdate, marker: Marker) {
        // An existing tag is kept. The load callbacks below set the icon only while the marker has
        // a tag.
        if(marker.tag == null){
            marker.tag = "update"
        }
        // Centers the icon on the update's position instead of the default bottom-center anchor.
        marker.setAnchor(0.5f, 0.5f)

        // An item without a remote image shows its locally stored one
        if(clusterItem!!.image.isNullOrEmpty()) {
            // thumbnail(0.1f) requests a version at a tenth of the size alongside the full image,
            // so onResourceReady can run twice, and the icon is rebuilt each time.
            GlideApp.with(MainApplication.appContext()).asBitmap().apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()).load(clusterItem.localImage).thumbnail(0.1f).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(@NonNull resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Sets the shared view and builds the icon straight after, both in this
                    // callback, so the icon shows this resource.
                    mImageView.setImageBitmap(resource)
                    icon = mIconGenerator.makeIcon()
                    if (marker.tag != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon!!))
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
        } else {
            // The remote path goes through GlideHelper, which turns it into the GlideUrl that
            // Glide loads.
            val glideUrl = GlideHelper(activity).getGlideUrl(clusterItem.image)

            GlideApp.with(MainApplication.appContext()).asBitmap().apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()).load(glideUrl).thumbnail(0.1f).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(@NonNull resource: Bitmap, transition: Transition<in Bitmap>?) {
                    mImageView.setImageBitmap(resource)
                    icon = mIconGenerator.makeIcon()
                    if (marker.tag != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon!!))
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
        }

    }

    override fun onClusterRendered(cluster: Cluster<TripUpdate>, marker: Marker) {
        if(marker.tag == null){
            marker.tag = "update"
        }
        // Centers the cluster icon on the cluster position, as for single updates.
        marker.setAnchor(0.5f, 0.5f)
        // The cluster icon shows the image of its first update
        val clusterItem = cluster.items.iterator().next()

        if(clusterItem.image.isNullOrEmpty()) {
            // Unlike single updates, no centerCrop is requested, so fitting the image is left to
            // the layout's image view.
            GlideApp.with(MainApplication.appContext()).asBitmap().apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).load(clusterItem.localImage).thumbnail(0.1f).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(@NonNull resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val drawable: Drawable = BitmapDrawable(activity.resources, resource)
                    mClusterImageView.setImageDrawable(drawable)
                    // Rebuilt with the count, so the loaded image and the number appear together
                    // in one icon.
                    val icon = mClusterIconGenerator.makeIcon(cluster.size.toString())
                    if(marker.tag != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon))
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
        } else {
            val glideUrl = GlideHelper(activity).getGlideUrl(clusterItem.image)
            GlideApp.with(MainApplication.appContext()).asBitmap().apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).load(glideUrl).thumbnail(0.1f).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(@NonNull resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val drawable: Drawable = BitmapDrawable(activity.resources, resource)
                    mClusterImageView.setImageDrawable(drawable)
                    val icon = mClusterIconGenerator.makeIcon(cluster.size.toString())
                    if(marker.tag != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon))
                    }

                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

            })
        }

    }

    override fun shouldRenderAsCluster(cluster: Cluster<TripUpdate>): Boolean {
        // Two or more updates form a cluster, and a lone update is drawn as its own marker.
        return cluster.size > 1
    }
}
