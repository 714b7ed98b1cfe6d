/*
 * Shows one collage slot: it inflates a layout holding a CollageCanvas2, a selection overlay and
 * rotation buttons, and passes the slot's GalleryPicture and orientation to that canvas for
 * drawing. setData must run before updatePicture, resizeBitmapUrl or any drag swap, since
 * galleryPicture is lateinit and the canvas needs parentContainer to call back. Each slot is its
 * own drop target, so CollageDragListener can swap pictures between two slots through
 * updatePicture. A canvas bitmap can also resize the slot's height to fit, but only when
 * needsResize is set.
 */
package com.dalsarel.triptraka.collage

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.ImageUtility
import com.dalsarel.triptraka.interfaces.CollageListener
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.widgets.CustomNestedScrollView

class CollageContainer : FrameLayout {
    /**
     * Gate for resizeContainer; while false, loaded bitmaps leave the slot's layout params
     * untouched.
     */
    var needsResize = false
    var isPortrait = true
    lateinit var galleryPicture: GalleryPicture
    lateinit var collageCanvas: CollageCanvas2
    private lateinit var btnClockwise : ImageView
    private lateinit var btnAntiClockwise : ImageView
    private lateinit var layoutClockwise : ViewGroup
    private var collageFragment: CollageFragment? = null
    fun setCollageFragment(collageFragment: CollageFragment) { this.collageFragment = collageFragment }
    private var currentRotation = 0
    private var degrees: ArrayList<Float> = arrayListOf(0.0f, 90.0f, 180.0f, 270.0f)
    var customScrollView: CustomNestedScrollView? = null
    var isLoading = false

    constructor(context: Context) : super(context) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        init(context)
    }

    private fun init(context : Context){
        // The layout must be inflated before the findViewById calls below, or the lateinit views
        // stay unset and any later access throws.
        View.inflate(getContext(), R.layout.view_collage_container, this)
        collageCanvas = findViewById(R.id.collage)
        isSelected = false

        // The drag listener casts both this view and the drag's localState to CollageContainer, so
        // drags must start with a container as localState.
        setOnDragListener(CollageDragListener())

        layoutClockwise = findViewById(R.id.layout_clockwise)
        btnClockwise = findViewById(R.id.btn_clockwise)
        btnAntiClockwise = findViewById(R.id.btn_anticlockwise)

        // Tapping the rotation overlay outside its buttons dismisses it.
        layoutClockwise.setOnClickListener {
            showHideRotation(false)
        }

        btnClockwise.setOnClickListener {
            // The canvas does the rotation itself, in quarter turns; this view keeps no rotation
            // state of its own.
            collageCanvas.rotateImage(90.0f)
        }

        btnAntiClockwise.setOnClickListener {
            collageCanvas.rotateImage(-90.0f)
        }
    }

    fun hideAllRotationViews(){
        collageFragment?.hideAllRotationViews()
    }

    fun enableScrollView(isScroll: Boolean){
        customScrollView?.setScrollingEnabled(isScroll)
    }

    fun setData(
        galleryPicture: GalleryPicture,
        isPortrait: Boolean,
        collageListener: CollageListener?
    ) {
        this.galleryPicture = galleryPicture
        this.isPortrait = isPortrait
        // The back-reference lets the canvas reach this slot, for example to call resizeContainer
        // or to toggle scrolling.
        this.collageCanvas.parentContainer = this
        this.collageCanvas.setBitmapLoadListener(collageListener)
        this.collageCanvas.setPicture(galleryPicture, isPortrait)
    }

    fun setData(
        galleryPicture: GalleryPicture,
        isPortrait: Boolean
    ) {
        this.galleryPicture = galleryPicture
        this.isPortrait = isPortrait
        this.collageCanvas.parentContainer = this
        this.collageCanvas.setPicture(galleryPicture, isPortrait)
    }

    fun clear(){
    }

    fun showHideRotation(isShow: Boolean){
        Log.d("Collage", "Show the rotation view: ${isShow}")
        layoutClockwise.visibility = if(isShow) View.VISIBLE else View.GONE
    }

    fun showSelected(isShow: Boolean){
        findViewById<View>(R.id.view_selected).visibility = if(isShow) View.VISIBLE else View.GONE
    }

    /**
     * Keeps the orientation given to setData, so a swapped-in picture is drawn in this slot's
     * orientation.
     */
    fun updatePicture(galleryPicture: GalleryPicture){
        this.galleryPicture = galleryPicture
        this.collageCanvas.setPicture(galleryPicture, this.isPortrait)
    }

    /**
     * Selection state and canvas edit mode always change together.
     */
    fun setEnable(isEnable: Boolean){
        isSelected = isEnable
        collageCanvas.setEditEnable(isEnable)
    }

    /**
     * Keeps the bitmap's aspect ratio at the slot's current width: width 1080 with a 2000x1500
     * bitmap gives a ratio of 0.54 and a height of 810. If the slot has not been laid out yet, its
     * width is 0, so the height comes out 0.
     */
    fun resizeContainer(bitmap: Bitmap){
        if(!needsResize) return

        val imageWidth = bitmap.width
        val imageHeight = bitmap.height

        val scaleRatio = width.toFloat() / imageWidth.toFloat()
        val selectedImageViewHeight = imageHeight.toFloat() * scaleRatio

        // These are LinearLayout params, so only a LinearLayout parent reads them as intended.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            selectedImageViewHeight.toInt()
        )
    }

    /**
     * Saves the canvas's resized bitmap via ImageUtility and returns the string that call
     * produces.
     */
    fun resizeBitmapUrl() : String{
        val bitmap = collageCanvas.resizeBitmap()
        return ImageUtility.saveBitmapToFile(context, bitmap)
    }

    fun invalidateCollage(){
        collageCanvas.invalidate()
    }
}
