/*
 * Shows a device gallery as a mixed grid of album tiles and picture cells, with picture selection
 * capped by a limit. Tapping an album passes the tap to itemClickListener. Tapping a picture runs
 * itemSelected, which flips the picture's isSelected flag if the cap allows it and records its
 * adapter position in selectedIndexList. It then redraws the cell and calls
 * afterSelectionCompleted, so that callback must be set before the user can tap a picture. Local
 * images that fail to load are reported to onFileListener by position.
 */
package com.dalsarel.triptraka.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.holders.GalleryAlbumViewHolder
import com.dalsarel.triptraka.holders.GalleryViewHolder
import com.dalsarel.triptraka.interfaces.FileResponseListener
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.models.PhotoAlbum

/**
 * With the primary constructor alone, selectionLimit stays 0. Every tap on an unselected picture
 * then hits the limit toast until setSelectionLimit is called.
 */
class GalleryPictureAdapter(private val list: ArrayList<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var itemClickListener: RecyclerItemClickListener? = null
    var onFileListener: FileResponseListener? = null

    private var selectionLimit = 0
    /**
     * Holds the adapter positions of the selected pictures in the order they were picked.
     * Positions go stale if the list is changed while a selection exists.
     */
    private lateinit var selectedIndexList: ArrayList<Int>

    /**
     * The primary constructor and init run first and build the index list with limit 0.
     * setSelectionLimit then clears any selection and rebuilds the list for the real limit.
     */
    constructor(list: ArrayList<Any>, selectionLimit: Int) : this(list) {
        setSelectionLimit(selectionLimit)
    }

    init {
        initSelectedIndexList()
    }

    private fun initSelectedIndexList() {
        // The limit only sets the initial capacity, so the list always starts empty.
        selectedIndexList = ArrayList(selectionLimit)
    }

    private var onClick: ((GalleryPicture) -> Unit)? = null

    fun setOnClickListener(onClick: ((GalleryPicture) -> Unit)) {
        this.onClick = onClick
    }

    /**
     * This is lateinit and is invoked on every accepted tap, so tapping a picture before
     * setAfterSelectionListener throws UninitializedPropertyAccessException.
     */
    private lateinit var afterSelectionCompleted: () -> Unit

    fun setAfterSelectionListener(afterSelectionCompleted: () -> Unit) {
        this.afterSelectionCompleted = afterSelectionCompleted
    }


    /**
     * When false, picture taps are ignored and the check box is hidden on bind.
     */
    var isInteractionEnable: Boolean = true
    fun setSelectionLimit(selectionLimit: Int) {
        this.selectionLimit = selectionLimit
        removedSelection()
        initSelectedIndexList()

    }


    private var isSelectionEnabled = false

    private val VT_ALBUM = 1
    private val VT_PHOTO = 2
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VT_PHOTO) {
            var view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_gallery_item, parent, false)
            var holder = GalleryViewHolder(view)
            // The position is read at click time, so it stays correct after items move. The cell
            // and its check box share one handler.
            holder.containerView.setOnClickListener {

                itemSelected(it.context, holder, holder.adapterPosition)
            }
            holder.viewChecked.setOnClickListener {
                itemSelected(it.context, holder, holder.adapterPosition)
            }
            return holder
        }

        var view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_gallery_album, parent, false)
        return GalleryAlbumViewHolder(view)
    }

    /**
     * Order matters. handleSelection updates the flag and then checkSelection records it from that
     * flag. isSelectionEnabled is set first so the flag is recorded at all.
     */
    private fun itemSelected(context: Context, viewHolder: GalleryViewHolder, position: Int) {
        if (isInteractionEnable == false) return
        isSelectionEnabled = true
        handleSelection(position, context)
        notifyItemChanged(position)
        checkSelection(position)
        afterSelectionCompleted.invoke()
    }


    override fun getItemCount(): Int {
        return list.size
    }

    private fun getItem(position: Int): Any {
        return list.get(position)
    }

    private fun handleSelection(position: Int, context: Context) {
        var piccture = getItem(position) as GalleryPicture
        if (piccture.isSelected) {
            piccture.isSelected = false
        } else {
            // True while under the limit. With a limit of 3, two selected gives 2 < 3, so the tap
            // selects. Three selected gives false, the picture stays unselected and a "3/3" toast
            // is shown.
            var isSelectionMoreThanLimit: Boolean = (getSelectedItems().size < selectionLimit)
            if (isSelectionMoreThanLimit) {
                piccture.isSelected = true
            } else {
                piccture.isSelected = false
                //selection limit reach

                selectionLimitReached(context)

            }

        }
    }

    private fun selectionLimitReached(context: Context) {
        val txt = context.getString(R.string.cruisealbum_dialog_error_selectionlimit_message_substitution)
        val message: String = String.format(
            txt,
            "${"" + getSelectedItems().size}/$selectionLimit"
        )
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * A rejected tap leaves the flag false, so removing a position that was never added does
     * nothing. When the last position is removed, isSelectionEnabled turns off.
     */
    private fun checkSelection(position: Int) {
        var piccture = getItem(position) as GalleryPicture
        if (isSelectionEnabled) {
            if (piccture.isSelected) {
                selectedIndexList.add(position)
            } else {
                // Integer.valueOf is used rather than the raw Int so that remove matches the
                // stored position value. A raw Int here would be taken as a list index.
                selectedIndexList.remove(position)
                isSelectionEnabled = (selectedIndexList.isNotEmpty())
            }
        }


    }

    /**
     * Pictures come back in selection order. handleSelection uses this count to enforce the limit.
     */
    fun getSelectedItems(): List<GalleryPicture> {
        return selectedIndexList.map {
            list.get(it) as GalleryPicture
        }

    }
    /**
     * The JvmName keeps this getter's JVM name from clashing with the getSelectedItems function
     * above.
     */
    val selectedItems: List<GalleryPicture>
        @JvmName("selectedItems") get() = getSelectedItems()

    /**
     * Only the positions are dropped. The pictures keep their isSelected flags and
     * isSelectionEnabled is left unchanged.
     */
    fun clearSelected() {
        selectedIndexList.clear()
    }

    /**
     * Returns true only when a selection was active. In that case it unflags every recorded
     * picture, resets the state and redraws the whole list.
     */
    fun removedSelection(): Boolean {
        var isItemSelected = false
        if (isSelectionEnabled) {
            isItemSelected = true
            selectedIndexList.forEach {
                (list.get(it) as GalleryPicture).isSelected = false
            }
            isSelectionEnabled = false
            selectedIndexList.clear()
            notifyDataSetChanged()
        }

        return isItemSelected
    }


    /**
     * Any element that is not a PhotoAlbum is treated as a picture and cast to GalleryPicture when
     * bound.
     */
    override fun getItemViewType(position: Int): Int {
        val obj = list[position]
        if (obj is PhotoAlbum) {
            return VT_ALBUM
        }
        return VT_PHOTO
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == VT_ALBUM) {

            val album = list[position] as PhotoAlbum
            val galleryAlbumViewHolder = holder as GalleryAlbumViewHolder
            GlideApp.with(galleryAlbumViewHolder.containerView)
                .load(album.contentUri)
                .into(galleryAlbumViewHolder.imageView)
            galleryAlbumViewHolder.txtCount.text = album.imageCount.toString()
            galleryAlbumViewHolder.txtTitle.text = album.bucketName.toString()

            // This listener is reattached on each bind and passes the position from bind time, not
            // click time.
            galleryAlbumViewHolder.containerView.setOnClickListener {
                itemClickListener?.onItemClickListener(it, position)
            }

        } else {
            val picture = list[position] as GalleryPicture
            val galleryViewHolder = holder as GalleryViewHolder
            // Remote paths are loaded through the URL built by GlideHelper, with a thumbnail at a
            // tenth of the target size shown first. No failure listener is attached on this path.
            if(picture.isRemote){
                var context = galleryViewHolder.containerView.context
                var glideUrl = GlideHelper(context).getGlideUrl(picture.path )
                GlideApp.with(galleryViewHolder.containerView).load(glideUrl).thumbnail(0.1f)
                .into(galleryViewHolder.imageView)
            }else{
                GlideApp.with(galleryViewHolder.containerView).load(picture.path)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.d("ImageFailed", "Image Failed load " + picture.path)
                            // Reports the position from bind time. Returning false lets Glide go
                            // on with its own failure handling for the target.
                            onFileListener?.onFailed(position)
                            return false // propogate to UI
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                    })
                    .into(galleryViewHolder.imageView)
            }

            // Holders are reused, so the check state is reset from the model on every bind.
            galleryViewHolder.viewChecked.isChecked = picture.isSelected
            if (isInteractionEnable == false) {
                galleryViewHolder.viewChecked.visibility = View.GONE
            }
        }

    }


}
