/*
 * Shows one picture inside a zoomable, pannable layout and lets it be rotated and cropped to what
 * is visible. setPicture loads the image remotely through Glide or locally by sampled decoding on
 * a background thread, turning it -90 degrees when not portrait. It then stores the result in
 * activeBitmap, resizes parentContainer to it, sets it on the image view, sizes the zoom engine to
 * it and notifies the CollageListener. rotateImage and resizeBitmap both work from that same
 * activeBitmap, so they need a finished load first. Touch interception tells taps apart from drags
 * that leave the view.
 */
package com.dalsarel.triptraka.collage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.helpers.ImageUtility
import com.dalsarel.triptraka.interfaces.CollageListener
import com.dalsarel.triptraka.models.GalleryPicture
import com.otaliastudios.zoom.ZoomLayout

import java.io.File

import kotlin.math.abs
import kotlin.math.roundToInt

import org.jetbrains.anko.doAsync

class CollageCanvas2 : RelativeLayout {

    private lateinit var zoomView: ZoomLayout
    private lateinit var imgCollage: ImageView
    /**
     * Must be assigned before the first touch event or picture load, since both call into it
     * unconditionally.
     */
    lateinit var parentContainer: CollageContainer
    private var collageListener: CollageListener? = null
    var isEditEnabled: Boolean = false

    /**
     * Holds the bitmap currently displayed, after any rotation. It is null until a load succeeds,
     * and resizeBitmap dereferences it with !!.
     */
    private var activeBitmap: Bitmap? = null
    /**
     * Rebuilt on every ACTION_DOWN as this view's own bounds in local coordinates, so ACTION_MOVE
     * can test whether the finger has left the view.
     */
    var rect: Rect? = null
    /**
     * This holds the down position of the gesture. ACTION_UP reads it with !!, so an UP arriving
     * with no earlier DOWN would throw.
     */
    private var eventX: Float? = null
    private var eventY: Float? = null

    private var isViewPressed: Boolean = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Must run before any use of imgCollage or zoomView, because it inflates the layout into this
     * view and looks up both children.
     */
    private fun init(context: Context) {
        View.inflate(this.context, R.layout.view_collage_canvas, this)
        imgCollage = findViewById(R.id.img_collage)
        zoomView = findViewById(R.id.zoom_layout)
    }

    /**
     * Every event first hides the container's rotation views. It returns true only when a move
     * leaves the bounds, which takes the rest of the gesture away from the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        parentContainer.hideAllRotationViews()

        if (ev.action == MotionEvent.ACTION_DOWN) {
            rect = Rect(0, 0, width, height)
            eventX = ev.x
            eventY = ev.y
        }

        if (ev.action == MotionEvent.ACTION_UP) {
            parentContainer.enableScrollView(true)

            val x = abs(eventX!! - ev.x)
            val y = abs(eventY!! - ev.y)

            // A tap is a release less than 20 px from the down point on both axes. For example,
            // down at (100,100) and up at (112,95) gives 12 and 5, which counts as a tap and
            // toggles rotation on. The flag is cleared at once and carries nothing between
            // gestures.
            isViewPressed = x < 20 && y < 20

            if (isViewPressed) {
                isViewPressed = false
                parentContainer.showHideRotation(true)
            }
        }

        if (ev.action == MotionEvent.ACTION_MOVE) {
            // Scrolling of the outer container is turned off while the finger moves, so the drag
            // reaches the zoom layout instead.
            parentContainer.enableScrollView(false)
            Log.d("EventMOVE", ev.toString())

            // Once the pointer leaves the view, outer scrolling is handed back and the listener is
            // told about the move.
            if (!rect!!.contains(ev.x.toInt(), ev.y.toInt())) {
                Log.d("Outside", "Outside")

                parentContainer.enableScrollView(true)
                collageListener?.onMove(true, parentContainer)
                return true
            } else {
                Log.d("Inside", "Inside")
            }
        }

        return false
    }

    /**
     * Zoom and scroll are always switched together.
     */
    fun setEditEnable(value: Boolean) {
        isEditEnabled = value
        zoomView.setZoomEnabled(isEditEnabled)
        zoomView.setScrollEnabled(isEditEnabled)
    }

    /**
     * The crop size is the bitmap size divided by the zoom, and the crop origin is the absolute
     * pan. For example, a 2000x1000 bitmap at zoom 2 with pan (-300,-100) is cropped at (300,100)
     * to 1000x500. Bitmap.createBitmap throws if that region runs past the bitmap's edges.
     */
    fun resizeBitmap(): Bitmap {

        val mBitmap = activeBitmap!!

        val newW = mBitmap.width / zoomView.zoom
        val newH = mBitmap.height / zoomView.zoom

        val panX = zoomView.panX
        val panY = zoomView.panY


        Log.d("NewSize", "$newW, $newH ${abs(panX.roundToInt())} ${abs(panY.roundToInt())}")

        return Bitmap.createBitmap(mBitmap, abs(panX.roundToInt()), abs(panY.roundToInt()), newW.roundToInt(), newH.roundToInt())
    }

    fun setPicture(galleryPicture: GalleryPicture, isPortrait: Boolean) {
        // post queues the whole load on the UI thread, and the old image is cleared before the new
        // one arrives.
        post {
            imgCollage.setImageDrawable(null)
            if (galleryPicture.isRemote) {
                val glideUrl = GlideHelper(context).getGlideUrl(galleryPicture.path)
                // The request is built with the application context, so it is not tied to this
                // view's activity lifecycle.
                GlideApp.with(MainApplication.appContext())
                    .asBitmap()
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .load(glideUrl)
                    .into(object : CustomTarget<Bitmap>() {

                        // Glide delivers the bitmap here on the main thread. The container, the
                        // image and the engine are then updated in the same order as in the local
                        // path.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            var bitmap = resource

                            if (!isPortrait)
                                bitmap = rotateBitmap(resource)

                            activeBitmap = bitmap
                            parentContainer.resizeContainer(bitmap)
                            imgCollage.setImageBitmap(bitmap)
                            zoomView.engine.setContentSize(bitmap.width.toFloat(), bitmap.height.toFloat(), true)
                            invalidate()
                            MainApplication.instance!!.currentActivity!!.runOnUiThread {
                                collageListener?.onLoaded()
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }


                    })
            } else {

                // Local decoding runs on a background thread. Every view update and listener call
                // is sent back through the current activity's runOnUiThread.
                doAsync {
                    var bitmap: Bitmap? = null

                    // Content URIs are decoded with ImageDecoder, and any other path is treated as
                    // a file for BitmapFactory.
                    if (galleryPicture.path.startsWith("content://")) {
                        Log.i("Collage", "Loading image bitmap for " + galleryPicture.path)
                        val imageUri = Uri.parse(galleryPicture.path)
                        val contentResolver = MainApplication.instance!!.currentActivity!!.contentResolver
                        try {
                            // The sample size comes from this view's width and height. Any
                            // exception leaves bitmap null, which leads to onFailed.
                            val source = ImageDecoder.createSource(contentResolver, imageUri)
                            // Decode the image file into a Bitmap sized to fill the view
                            bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                                decoder.setTargetSampleSize(ImageUtility.calculateInSampleSize(info, width, height))
                            }.copy(Bitmap.Config.ARGB_8888, true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        val path = File(galleryPicture.path).path
                        // First decode with inJustDecodeBounds=true to check dimensions
                        var options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                            BitmapFactory.decodeFile(path, this)
                            inSampleSize = ImageUtility.calculateInSampleSize(this, width, height)
                        }
                        // This is kept only for the dimension log below.
                        val sampleSize = options.inSampleSize
                        // Decode bitmap with inSampleSize set
                        options = options.apply {
                            inJustDecodeBounds = false
                        }
                        // decodeFile returns null for an unreadable or undecodable file, which
                        // leads to the failure branch.
                        bitmap = BitmapFactory.decodeFile(path, options)
                        Log.d("BitmapDimension", "" + bitmap?.width + " : " + bitmap?.height + " $sampleSize")
                    }

                    // On failure the listener is told on the UI thread, and nothing is changed in
                    // activeBitmap or the views.
                    if (bitmap == null) {
                        MainApplication.instance!!.currentActivity!!.runOnUiThread {
                            collageListener?.onFailed()
                        }
                        return@doAsync
                    }

                    var b = bitmap
                    if (!isPortrait)
                        b = rotateBitmap(bitmap)

                    Log.d("BitmapSize", "${b.width} ${b.height}")
                    Log.d("BitmapSize", "${parentContainer.width} ${parentContainer.height}")

                    // This is assigned on the background thread, before the UI update that
                    // displays it.
                    activeBitmap = b

                    MainApplication.instance!!.currentActivity!!.runOnUiThread {
                        parentContainer.resizeContainer(b)
                        imgCollage.setImageBitmap(b)

                        val engine = zoomView.engine
                        // The engine's content size tracks the bitmap's pixel size, so zoom and
                        // pan limits match the image.
                        engine.setContentSize(b.width.toFloat(), b.height.toFloat(), true)

                        collageListener?.onLoaded()
                    }
                }
            }
        }
    }


    /**
     * Rotates by any angle and then refreshes the image, engine and container. It does nothing
     * when no picture has loaded.
     */
    fun rotateImage(degree: Float) {
        if (activeBitmap != null) {
            activeBitmap = rotateBitmap(activeBitmap!!, degree)
            imgCollage.setImageBitmap(activeBitmap)

            val engine = zoomView.engine
            engine.setContentSize(activeBitmap!!.width.toFloat(), activeBitmap!!.height.toFloat(), true)

            parentContainer.resizeContainer(activeBitmap!!)
        }
    }

    fun setBitmapLoadListener(collageListener: CollageListener?) {
        this.collageListener = collageListener
    }

    /**
     * Rotates through a matrix with filtering, by default a quarter turn counterclockwise, so
     * 4000x3000 becomes 3000x4000. Other angles enlarge the output to the rotated image's bounding
     * box.
     */
    fun rotateBitmap(bitmap: Bitmap, degree: Float = -90f): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
