/*
 * Shows one TripUpdate as an image tile inside an inflated feature-photo layout. setData stores
 * the update and then takes one of two paths. For an unsynced upload it shows the overlay with a
 * percentage and status, then loads the local image. Otherwise it hides the overlay, loads the
 * remote image (or the local one), and toggles the album marker. setProgress later rewrites only
 * the percentage text, so it relies on setData having shown the overlay.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.models.TripUpdate
import kotlin.math.roundToInt

class CustomTripUpdateView : RelativeLayout {
    /**
     * Readable from outside but set only by setData; it stays null until the first setData call.
     */
    var tripUpdate: TripUpdate? = null
        private set
    private lateinit var imgFeature: ImageView
    private lateinit var imgDisplayAlbum: ImageView
    private var txtDate: TextView? = null
    private lateinit var txtDownloadProgress: TextView
    private lateinit var vgSync: ViewGroup
    private lateinit var vgOverlay: View

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    /**
     * Both constructors call this, and inflate attaches the layout to this view so findViewById
     * searches inside it; the lateinit views must be bound here before setData or setProgress
     * touch them.
     */
    private fun init(context: Context) {
        inflate(getContext(), R.layout.view_feature_photo, this)
        imgFeature = findViewById(R.id.img_feature)
        imgDisplayAlbum = findViewById(R.id.img_display_album)
        txtDate = findViewById(R.id.txt_date)
        txtDownloadProgress = findViewById(R.id.txt_download_progress)
        vgSync = findViewById(R.id.layout_sync)
        vgOverlay = findViewById(R.id.view_overlay)
    }

    fun setData(tripUpdate: TripUpdate, onClickListener: OnClickListener?) {
        this.tripUpdate = tripUpdate
        // Not yet synced local item: show the sync overlay with progress over the local image
        if (tripUpdate.syncStatus != TripUpdate.SyncStatus.DONE.ordinal && tripUpdate.flag == TripUpdate.Flag.UPLOAD.ordinal) {
            vgOverlay.visibility = VISIBLE
            imgDisplayAlbum.visibility = GONE
            // Progress is a fraction scaled to a percent: 0.427 becomes 42.7, which roundToInt
            // turns into 43, shown as "43%" above the status word.
            val progress = 100 * tripUpdate.progress
            // PROCESSING shows "Uploading". Any other status that is not DONE shows "Waiting".
            if (tripUpdate.syncStatus == TripUpdate.SyncStatus.PROCESSING.ordinal) {
                txtDownloadProgress.text =
                    StringBuilder().append(progress.roundToInt()).append("% \nUploading").toString()
            } else {
                txtDownloadProgress.text =
                    StringBuilder().append(progress.roundToInt()).append("% \nWaiting").toString()
            }
            vgSync.visibility = VISIBLE
            // Uses a 30-second default timeout, loads a half-size thumbnail first, shows the
            // placeholder meanwhile and caches the source data on disk.
            val glideOption = GlideApp.with(getContext())
                .setDefaultRequestOptions(RequestOptions().timeout(30000))
                .load(tripUpdate.localImage)
                .thumbnail(0.5f)
                .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
            glideOption.into(imgFeature)
        } else {
            vgOverlay.visibility = GONE
            vgSync.visibility = GONE
            // A null or empty image loads localImage instead, through the same options as the
            // sync branch.
            if (tripUpdate.image.isNullOrEmpty()) {
                val glideOption = GlideApp.with(getContext())
                    .setDefaultRequestOptions(RequestOptions().timeout(30000))
                    .load(tripUpdate.localImage)
                    .thumbnail(0.5f)
                    .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                glideOption.into(imgFeature)
            } else {
                // GlideHelper builds the request URL from the image string; this branch sets no
                // default timeout, unlike the local-image loads.
                val glideUrl = GlideHelper(getContext()).getGlideUrl(tripUpdate.image)
                val glideOption = GlideApp.with(getContext())
                    .load(glideUrl)
                    .thumbnail(0.5f)
                    .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                glideOption.into(imgFeature)
            }
            // visible must be non-null here, since the !! throws a NullPointerException otherwise.
            imgDisplayAlbum.visibility = if (tripUpdate.visible!!) VISIBLE else GONE
        }
        // The date label is hidden on every call, whichever branch ran.
        txtDate!!.visibility = GONE
        setOnClickListener(onClickListener)
    }

    /**
     * Always writes the "Uploading" label whatever isDone is; 0.995 gives 99.5, rounded to 100.
     */
    fun setProgress(progressUpdate: Double, isDone: Boolean) {
        val progress = 100 * progressUpdate
        txtDownloadProgress.text =
            StringBuilder().append(progress.roundToInt()).append("% \nUploading").toString()
    }
}
