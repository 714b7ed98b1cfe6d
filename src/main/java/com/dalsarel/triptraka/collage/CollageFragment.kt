/*
 * Shows one collage template: the fragment inflates the layout named by the template type, finds
 * up to five containers, and after the first layout pass gives each container a gallery picture
 * and takes the collage location from the largest located picture. Taps select a single container
 * and enable only it, while long presses clear the selection. Containers report back through the
 * listener methods as bitmaps load, fail or are dragged outside. The fragment counts loads to
 * toggle the activity's loading overlay and redraw every container.
 */
package com.dalsarel.triptraka.collage

import android.content.ClipData
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseActivity
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.interfaces.CollageListener
import com.dalsarel.triptraka.models.GalleryPicture
import com.google.android.gms.maps.model.LatLng
import org.jetbrains.anko.bundleOf

class CollageFragment : Fragment(), View.OnClickListener, View.OnLongClickListener, CollageListener {

    /**
     * Only ever incremented, in onLoaded; it is compared against the picture count to decide when
     * loading is done.
     */
    var bitmapLoadedCount: Int = 0
    var isLoaded: Boolean = false
    var collageLocation: LatLng? = null
    var currentSelectedView: CollageContainer? = null
    /**
     * Slots 3 to 5 are nullable because a template layout may lack those ids, in which case
     * findViewById returns null and every use goes through a safe call.
     */
    private var photo3: CollageContainer? = null
    private var photo4: CollageContainer? = null
    private var photo5: CollageContainer? = null
    private lateinit var templateType: TemplateType
    private var isPortrait: Boolean = true
    /**
     * Set in onCreate by casting the host activity, so the fragment must be attached to a
     * CreateCollagePage or a ClassCastException is thrown.
     */
    private lateinit var createCollageActivity: CreateCollagePage

    companion object {

        private const val ARG_TEMPLATE_TYPE = "ARG_TEMPLATE_TYPE"
        private const val ARG_PICTURES = "ARG_PICTURES"
        private const val ARG_IS_PORTRAIT = "ARG_IS_PORTRAIT"

        /**
         * The template is stored by its enum name and restored with valueOf in onCreate, and the
         * pictures are stored as a parcelable list.
         */
        fun newInstance(galleryPictures: ArrayList<GalleryPicture>, templateType: TemplateType, isPortrait: Boolean = true): CollageFragment {
            return CollageFragment().apply {
                arguments = bundleOf(
                    ARG_TEMPLATE_TYPE to templateType.name,
                    ARG_PICTURES to galleryPictures,
                    ARG_IS_PORTRAIT to isPortrait
                )
            }
        }
    }

    private lateinit var photo1: CollageContainer
    private lateinit var photo2: CollageContainer
    private lateinit var galleryPictures: ArrayList<GalleryPicture>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val templateType = it.getString(ARG_TEMPLATE_TYPE)
            // A missing name fails the non-null assertion, and an unknown name makes valueOf
            // throw.
            this.templateType = TemplateType.valueOf(templateType!!)
            isPortrait = it.getBoolean(ARG_IS_PORTRAIT)
            val pictures: ArrayList<GalleryPicture>? = it.getParcelableArrayList<GalleryPicture>(ARG_PICTURES)
            this.galleryPictures = pictures!!
            // If arguments are null, none of these fields are set, and the lateinit templateType
            // then throws in onCreateView.
            createCollageActivity = activity as CreateCollagePage
        }
    }

    fun bindUI(rootView: View) {
        Log.d("GalleryPictures", this.galleryPictures.toString())

        this.photo1 = rootView.findViewById(R.id.collage1)
        this.photo2 = rootView.findViewById(R.id.collage2)
        this.photo1.setOnClickListener(this)
        this.photo2.setOnClickListener(this)
        this.photo1.setOnLongClickListener(this)
        this.photo2.setOnLongClickListener(this)
        this.photo3 = rootView.findViewById(R.id.collage3)
        this.photo3?.setOnClickListener(this)
        this.photo3?.setOnLongClickListener(this)
        this.photo4 = rootView.findViewById(R.id.collage4)
        this.photo4?.setOnClickListener(this)
        this.photo4?.setOnLongClickListener(this)
        this.photo5 = rootView.findViewById(R.id.collage5)
        this.photo5?.setOnClickListener(this)
        this.photo5?.setOnLongClickListener(this)

        // Gives each container a back reference so it can call the listener methods on this
        // fragment.
        this.photo1.setCollageFragment(this)
        this.photo2.setCollageFragment(this)
        this.photo3?.setCollageFragment(this)
        this.photo4?.setCollageFragment(this)
        this.photo5?.setCollageFragment(this)
    }

    fun hideAllRotationViews(){
        this.photo1.showHideRotation(false)
        this.photo2.showHideRotation(false)
        this.photo3?.showHideRotation(false)
        this.photo4?.showHideRotation(false)
        this.photo5?.showHideRotation(false)
    }

    fun setUI() {
        // Always five entries, with null standing in for slots the template does not have.
        val photos = arrayListOf<CollageContainer?>(this.photo1, this.photo2, this.photo3, this.photo4, this.photo5)
        var currentPhoto: CollageContainer? = null
        photos.forEachIndexed { index, collageContainer ->
            val picture = this.galleryPictures[index]
            collageContainer?.setData(picture, isPortrait, this)

            // The location of the collage comes from the largest located picture
            if (picture.latitude != null && picture.longitude != null) {
                if (currentPhoto != null) {
                    // A container replaces the current choice only if it differs in size and is at
                    // least as wide and as tall. For example, with 300x200 chosen, 400x200
                    // replaces it, 500x150 does not, and another 300x200 keeps the first.
                    if (!(currentPhoto!!.width == collageContainer!!.width && currentPhoto!!.height == collageContainer.height)) {
                        if (currentPhoto!!.width <= collageContainer.width && currentPhoto!!.height <= collageContainer.height) {
                            currentPhoto = collageContainer
                            collageLocation = LatLng(picture.latitude!!, picture.longitude!!)
                        }
                    }
                } else {
                    currentPhoto = collageContainer
                    collageLocation = LatLng(picture.latitude!!, picture.longitude!!)
                }
            }

            // A non-local return out of setUI that stops the loop after the last picture, so slots
            // beyond the picture count never index past the list.
            if (index + 1 == this.galleryPictures.size) return
        }

    }

    fun setImage(imageView: ImageView, path: String) {
        // Loads through the application context with full disk caching and centre cropping, so the
        // image fills the view.
        GlideApp.with(MainApplication.appContext()).asBitmap().apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
            .load(path).into(imageView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(this.templateType.res, container, false)
        setHasOptionsMenu(true)
        this.bindUI(rootView)
        // setUI needs the containers found by bindUI and their laid-out sizes, so it runs once
        // after the first layout.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes setUI run only after the first layout, not
                // after every later relayout.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                this@CollageFragment.setUI()
            }
        })
        return rootView
    }

    override fun onClick(v: View) {
        Log.d("CLICK", "CLICK")
        // Any tap while a container is selected clears the selection, even a tap on another
        // container, so selecting a different one takes two taps.
        if (this.currentSelectedView == null) {
            this.currentSelectedView = v as CollageContainer
            setEnableViews(this.currentSelectedView)
        } else {
            this.currentSelectedView = null
            setEnableViews(this.currentSelectedView)
        }
    }

    fun setEnableViews(selectedView: View?) {
        // Only the container equal to selectedView is enabled; passing null disables all five.
        this.photo1.setEnable(selectedView == this.photo1)
        this.photo2.setEnable(selectedView == this.photo2)
        this.photo3?.setEnable(selectedView == this.photo3)
        this.photo4?.setEnable(selectedView == this.photo4)
        this.photo5?.setEnable(selectedView == this.photo5)
    }

    override fun onLongClick(v: View): Boolean {
        this.setEnableViews(null)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onLoaded() {
        this.bitmapLoadedCount += 1
        // With four pictures, the overlay stays shown after loads one to three and is hidden on
        // the fourth.
        if (this.bitmapLoadedCount >= this.galleryPictures.size) {
            this.isLoaded = true
            createCollageActivity.showLoadingContainer(false)
        } else {
            this.isLoaded = false
            createCollageActivity.showLoadingContainer(true)

        }
        // Every container is redrawn on each load, whether or not loading has finished.
        this.photo1.invalidateCollage()
        this.photo2.invalidateCollage()
        this.photo3?.invalidateCollage()
        this.photo4?.invalidateCollage()
        this.photo5?.invalidateCollage()
    }

    override fun onMove(isOutside: Boolean, v: CollageContainer) {
        if (isOutside) {
            // A drag starts only once the touch has left the container, and the container itself
            // is passed as local state so the drop side can tell which one was dragged.
            v.startDragAndDrop(
                ClipData.newPlainText("", ""), // the data to be dragged
                View.DragShadowBuilder(v),    // the drag shadow builder
                v,            // Your container
                0              // no flags
            )
            return
        }

    }

    override fun onFailed() {
        // Failures are ignored in portrait; only otherwise is an alert shown, whose button leaves
        // the page.
        if(isPortrait){
            return
        }
        Log.d("Failed", "OnFailed")
        (createCollageActivity as BaseActivity).showAlert(
            getString(R.string.something_went_wrong),
            getString(R.string.dialog_desc_tryagain_later)
        ).setOnClickListener(
            View.OnClickListener {
                createCollageActivity.onBackPressed()
            }, null
        )
    }

}
