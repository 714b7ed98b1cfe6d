/*
 * Shows one picture in a view that can be panned and pinch-zoomed while editing is on. setPicture
 * loads the bitmap, either through Glide for remote pictures or by decoding a file on a background
 * thread. It then redraws and notifies the listener given to setBitmapLoadListener. onTouchEvent
 * turns finger movement into translateX and translateY and feeds the ScaleGestureDetector, whose
 * ScaleListener updates scaleFactor. onDraw reads those values on every frame, clamps the offset,
 * rotates for landscape and draws the bitmap resized and centred.
 */
package com.dalsarel.triptraka.collage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalsarel.triptraka.helpers.BitmapUtils
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.interfaces.CollageListener
import com.dalsarel.triptraka.models.GalleryPicture
import java.io.File
import org.jetbrains.anko.doAsync

class CollageCanvas(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Null until setPicture finishes loading; onDraw draws nothing while it is null.
     */
    var bitmap: Bitmap? = null
    private var collageListener: CollageListener? = null

    //Touch Settings
    var isEditEnabled = false
    /**
     * Set on any move while editing and not reset anywhere in this class.
     */
    var isPositionChanged = false
    private var translateX: Float = 0f
    private var translateY: Float = 0f
    private var previousTranslateX = 0f
    private var previousTranslateY = 0f
    private var dragged: Boolean = false
    /**
     * Holds NONE, DRAG or ZOOM.
     */
    private var mode = 0
    private var startX  = 0f
    private var startY = 0f
    private var NONE  = 0

    //View Settings
    var isPortrait = true

    //Zoom Settings
    private val MIN_ZOOM = -5.0f
    private val MAX_ZOOM = 10.0f
    private var scaleFactor = 1.0f
    private val DRAG = 1
    private val ZOOM = 2
    private var detector: ScaleGestureDetector? = ScaleGestureDetector(context, ScaleListener())

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // Returning false while editing is off leaves the event to other handlers and keeps pan
        // and zoom unchanged.
        if (!isEditEnabled) {
            return false
        }

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_POINTER_DOWN -> mode = ZOOM
            MotionEvent.ACTION_POINTER_UP -> {
                mode = DRAG
                // Keeps the current offset so the next one-finger drag continues from here.
                previousTranslateX = translateX
                previousTranslateY = translateY
            }
            MotionEvent.ACTION_DOWN -> {
                mode = DRAG
                // Stores the touch point minus the previous offset, so MOVE gives the previous
                // offset plus the finger's travel: previous 30, down at x=100, startX=70, move to
                // 150, translateX=80.
                startX =  event.x - previousTranslateX
                startY = event.y - previousTranslateY
            }
            MotionEvent.ACTION_MOVE -> {
                isPositionChanged = true
                translateX = event.x - startX
                translateY = event.y - startY
                // startX + previousTranslateX is the down point, so this is how far the finger has
                // moved since it went down; any nonzero distance counts as a drag.
                val distance =
                    Math.sqrt(
                        (Math.pow(
                            event.x.toDouble() - (startX + previousTranslateX), 2.0) +
                            Math.pow(event.y.toDouble() - (startY + previousTranslateY), 2.0)))

                if (distance > 0) {
                    dragged = true
                }
            }
            MotionEvent.ACTION_UP -> {
                mode = NONE
                dragged = false
                previousTranslateX = translateX
                previousTranslateY = translateY }
        }
        // The detector sees every event, so onScale can change scaleFactor during two-finger
        // gestures.
        detector!!.onTouchEvent(event)
        // Redraws only during a zoom, or during a real drag when the scale is not 1.
        if (mode == DRAG && scaleFactor != 1f && dragged ||
            mode == ZOOM){
            invalidate()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.apply {
            save()
            scale(scaleFactor, scaleFactor)
            // Keeps translateX between (1 - scaleFactor) * width and 2, for example -1000 to 2 at
            // width 1000 and scale 2. The clamped value is written back into the field, which
            // ACTION_UP later copies into the previous offset.
            if(translateX * -1 < -2.0f) {
                translateX = -2.0f
            } else if (translateX * -1 > (scaleFactor - 1) * this@CollageCanvas.width) {
                translateX = (1 - scaleFactor) * this@CollageCanvas.width
            }

            if(translateY * -1 < -2.0f) {
                translateY = -2.0f
            } else if (translateY * -1 > (scaleFactor - 1) * this@CollageCanvas.height) {
                translateY = (1 - scaleFactor) * this@CollageCanvas.height
            }
            // The canvas is already scaled, so dividing by scaleFactor makes the shift come out in
            // screen pixels.
            translate(translateX / scaleFactor, translateY / scaleFactor)


            if (!isPortrait) {
                // Positive angles turn clockwise in Android. After this -90 turn, canvas x runs up
                // the screen and canvas y runs across it. That is why the sizes and centres below
                // swap width and height.
                canvas.rotate(-90f)
            }

            if(bitmap != null) {
                // In landscape the resize target swaps width and height to match the rotated
                // canvas.
                var resizeWidth = if(isPortrait) this@CollageCanvas.width else this@CollageCanvas.height
                var resizeHeight = if(isPortrait) this@CollageCanvas.height else this@CollageCanvas.width
                val resizedBitmap = BitmapUtils.resize(bitmap!!, resizeWidth, resizeHeight)

                // Centres the bitmap: a view 1080 wide and a bitmap 1000 wide give centerX = 40.
                var centerX = (this@CollageCanvas.width * 0.5f) - (resizedBitmap.width * 0.5f)
                var centerY = (this@CollageCanvas.height * 0.5f) - (resizedBitmap.height * 0.5f)
                if(!isPortrait) {
                    // After the rotation, the visible range along canvas x is from -height to 0,
                    // so the centre is taken in that range.
                    centerX = -(this@CollageCanvas.height * 0.5f) - (resizedBitmap.width * 0.5f)
                    centerY = (this@CollageCanvas.width * 0.5f) - (resizedBitmap.height * 0.5f)
                }
                Log.d("CenterX", "$centerX Width: ${this@CollageCanvas.width} BitmapWidth: ${resizedBitmap.width}")
                Log.d("CenterY", "$centerY Height: ${this@CollageCanvas.height} BitmapHeight: ${resizedBitmap.height}")

                drawBitmap(resizedBitmap, centerX, centerY, null)
            }
            restore()
        }
    }

    fun setPicture(galleryPicture: GalleryPicture, isPortrait: Boolean) {
        // Remote pictures go through Glide with disk caching; the listener fires once the resource
        // is ready.
        if (galleryPicture.isRemote) {
            val glideUrl = GlideHelper(context).getGlideUrl(galleryPicture.path)
            GlideApp.with(context)
                .asBitmap()
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .load(glideUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        bitmap = resource
                        invalidate()
                        collageListener?.onLoaded()
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
        else {
            // The local file is decoded off the main thread at one eighth of each dimension.
            // postInvalidate is used because this runs on a background thread, and the listener is
            // called on that thread too.
            doAsync {
                val path = File(galleryPicture.path).path
                val options = BitmapFactory.Options()
                options.inSampleSize = 8
                bitmap = BitmapFactory.decodeFile(path, options)
                postInvalidate()
                collageListener?.onLoaded()
            }
        }
        // Set at once, before either load finishes, so the next draw uses the new orientation.
        this.isPortrait = isPortrait
        invalidate()
    }

    fun setBitmapLoadListener(collageListener: CollageListener) {
        this.collageListener = collageListener
    }

    /**
     * Gives the angle in degrees of the line from the second pointer to the first, which needs at
     * least two pointers down.
     */
    private fun rotation(event: MotionEvent): Float {
        val delta_x = (event.getX(0) - event.getX(1)).toDouble()
        val delta_y = (event.getY(0) - event.getY(1)).toDouble()
        val radians = Math.atan2(delta_y, delta_x)
        return Math.toDegrees(radians).toFloat()
    }

    /**
     * Multiplies scaleFactor by each gesture step's ratio, then clamps it to MIN_ZOOM..MAX_ZOOM;
     * for example 1.5 times 1.2 gives 1.8.
     */
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleFactor *= detector.scaleFactor
            scaleFactor = Math.max(MIN_ZOOM, Math.min(scaleFactor, MAX_ZOOM))
            return true
        }

    }

    /**
     * Recycles the loaded bitmap; does nothing if no picture has loaded yet.
     */
    fun clearBitmap() {
        if(bitmap != null){
            bitmap!!.recycle()
        }
    }
}
