/*
 * RecyclerView holder for one trip photo tile. setData uses syncStatus and flag to show the tile
 * as uploading, waiting, failed, an unsent edit or a finished photo. It sets the overlay, sync
 * icon and album badge to match, then loads the local or remote image with Glide. Upload progress
 * comes from the progress fraction or, when the chunk preference is on, from the count of uploaded
 * chunks. setListener sends taps on the tile and on the sync area to one listener with the
 * holder's position.
 */
package com.dalsarel.triptraka.holders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.TripUpdate
import kotlin.math.roundToInt

class TripUpdateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    private val imgPhoto: ImageView
    private val imgUploadFailed: ImageView
    private val txtDownloadProgress: TextView
    private val viewBg: View
    private val context: Context
    private val vgSync: ViewGroup
    private val imgSync: ImageView
    private val imgDisplayAlbum: ImageView


    init {
        context = itemView.context
        imgPhoto = itemView.findViewById(R.id.img_photo)
        imgUploadFailed = itemView.findViewById(R.id.img_failed)
        imgDisplayAlbum = itemView.findViewById(R.id.img_display_album)
        txtDownloadProgress = itemView.findViewById(R.id.txt_download_progress)
        viewBg = itemView.findViewById(R.id.view_overlay)
        vgSync = itemView.findViewById(R.id.layout_sync)
        imgSync = itemView.findViewById(R.id.img_sync)


    }

    /**
     * An update with a null image returns at once and leaves the views as the last bind set them.
     */
    fun setData(tripUpdate: TripUpdate, glideHelper: GlideHelper) {
        val image = tripUpdate.image ?: return



        // Both icons are reset to GONE first, so each branch below only turns on what it needs.
        imgUploadFailed.visibility = View.GONE
        imgSync.visibility = View.GONE

        val chunkEnable = Preferences(context).chunkEnable

        // Status and flag are stored as enum ordinals, so the stored integers must follow the
        // declaration order of SyncStatus and Flag.
        if ((tripUpdate.syncStatus != TripUpdate.SyncStatus.DONE.ordinal && tripUpdate.flag == TripUpdate.Flag.UPLOAD.ordinal)) {
            //  Show Uploads

            val percent = (tripUpdate.progress * 100).toInt()
            if ((tripUpdate.syncStatus == TripUpdate.SyncStatus.PROCESSING.ordinal
                            || tripUpdate.syncStatus == TripUpdate.SyncStatus.PROCESSING_CHUNK.ordinal)) {
                //  Upload in progress.
                if (percent == 0 && chunkEnable && tripUpdate.totalChunk != 0) {
                    // chunkCurrentUploaded is a comma-separated list with empty entries dropped,
                    // so "0,1,2," counts as 3 chunks.
                    val sizeUploaded = tripUpdate.chunkCurrentUploaded.split(",").filter { it.isNotEmpty() }.toTypedArray().size

                    // With 3 of 8 chunks uploaded this gives 37.5, which rounds to "38%"; the
                    // totalChunk check above keeps this from dividing by zero.
                    val chunkPercent = sizeUploaded / tripUpdate.totalChunk.toDouble() * 100

                    txtDownloadProgress.text = chunkPercent.roundToInt().toString() + "%" + " \nUploading"

                } else {
                    // The truncated percent only picks the branch; here the fraction is rounded,
                    // so 0.456 shows as "46%".
                    txtDownloadProgress.text = "" + (tripUpdate.progress * 100).roundToInt() + "%" + " \nUploading"
                }

            } else {

                // Three or more tries count as failed; fewer tries show the waiting text.
                if (tripUpdate.uploadTryCount >= 3) {
                    imgUploadFailed.visibility = View.VISIBLE
                    txtDownloadProgress.text = context.getString(R.string.cruisealbum_dialoglog_failed_title)
                } else {
                    txtDownloadProgress.text = "Waiting..."
                }

            }




            // The uploading state shows the overlay and sync icon and hides the album badge.
            vgSync.visibility = View.VISIBLE
            viewBg.visibility = View.VISIBLE
            imgDisplayAlbum.visibility = View.GONE


            imgSync.setImageResource(R.drawable.ic_sync)
            imgSync.visibility = View.VISIBLE

            // thumbnail(0.1f) first shows a tenth-size version of the local file, and DATA caches
            // the source data on disk.
            GlideApp.with(context)
                    .load(tripUpdate.localImage)
                    .thumbnail(0.1f)
                    .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imgPhoto)

        } else {

            // Not uploading: hide the progress overlay.
            vgSync.visibility = View.GONE
            viewBg.visibility = View.GONE

            //  Files which are edited but not synced.
            if (tripUpdate.syncStatus != TripUpdate.SyncStatus.DONE.ordinal && tripUpdate.flag == TripUpdate.Flag.EDIT.ordinal) {
                // An edited but unsynced update shows the unsent-edit icon and shows vgSync again
                // after it was hidden above.
                imgSync.setImageResource(R.drawable.ic_unsent_edit)
                imgSync.visibility = View.VISIBLE
                vgSync.visibility = View.VISIBLE
            }


            // An empty image string falls back to the local file.
            if (image.isEmpty()) {
                // Loading  local  images
                GlideApp.with(context)
                        .load(tripUpdate.localImage)
                        .thumbnail(0.3f)
                        .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imgPhoto)
            } else {
                //  Loading remote images.

                val helper = glideHelper
                // Remote images load through the GlideUrl built by the shared GlideHelper passed
                // in by the caller.
                val url = helper.getGlideUrl(image)

                GlideApp.with(context)
                        .load(url)
                        .centerCrop()
                        .thumbnail(.3f)
                        .apply(RequestOptions().placeholder(R.drawable.view_placeholder))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imgPhoto)

            }
            // visible must be non-null on this path; the album badge shows only when it is true.
            imgDisplayAlbum.visibility = if (tripUpdate.visible!!) View.VISIBLE else View.GONE
        }


    }

    /**
     * vgSync taps pass vgSync as the view, so the listener can tell them apart from taps on the
     * whole tile.
     */
    fun setListener(itemClickListener: RecyclerItemClickListener) {
        itemView.setOnClickListener { v -> itemClickListener.onItemClickListener(v, adapterPosition) }
        vgSync.setOnClickListener { v -> itemClickListener.onItemClickListener(v, adapterPosition) }
    }
}
