/*
 * Postcard composite. The layout inflates a base postcard image; setUI measures that image and
 * adds a photo view, a second image view and a caption, each placed by margins taken from the
 * image's size; setData then fills them through Glide. setUI must run after the postcard image is
 * laid out, since it reads the real width and height, and before setData, which dereferences the
 * views setUI creates.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.Trip

class CustomPostcard : RelativeLayout {

    internal var imageSrc : Int = 0
    private var parentHeight: Int = 0
    private var parentWidth: Int = 0

    private var vgPostcard: RelativeLayout? = null

    private var imgPhoto: ImageView? = null
    private var imgTripPhoto: ImageView? = null
    private var txtCaption: TextView? = null
    private var imgPostcard: ImageView? = null

    constructor(context: Context) : super(context) { init(context, null) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }

    private fun init(context: Context, attrs: AttributeSet?){
        View.inflate(context, R.layout.view_postcard, this)
        imgPostcard = findViewById(R.id.img_postcard)
        vgPostcard = findViewById(R.id.layout_postcard)
    }

    fun setUI(){

        // Before layout these are 0, which collapses every margin and padding derived from them.
        parentHeight = imgPostcard!!.height
        parentWidth = imgPostcard!!.width

        var photoParams: RelativeLayout.LayoutParams
        val photoPadding = Utils.convertDpToPixel(45f, context).toInt()
        val photoLeftMargin = Utils.convertDpToPixel(20f, context).toInt()
        val photoTopMargin = Utils.convertDpToPixel(15f, context).toInt()
        // A right margin of half the width keeps the photo in the left half; for example, a width
        // of 1000 px gives 500.
        val photoRightMargin = parentWidth/2

        imgPhoto = ImageView(context)
        imgPhoto!!.adjustViewBounds = true
        imgPhoto!!.scaleType = ImageView.ScaleType.CENTER_CROP

        photoParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, parentHeight)
        photoParams.setMargins(photoLeftMargin, photoTopMargin, photoRightMargin, 0)
        imgPhoto!!.layoutParams = photoParams
        imgPhoto!!.setPadding(0,0,0, photoPadding)

        // Each setUI call adds new views to the postcard layout, and the fields then refer only to
        // the newest ones.
        vgPostcard!!.addView(imgPhoto)

        // Scaled from the card size: for a 1000×600 px card, the left margin is 1000/1.12 ≈ 892
        // and the bottom padding is 600/1.19 ≈ 504 after truncation. That leaves a small box near
        // the top-right corner.
        val tripPhotoPadding = parentHeight/1.19f
        val tripPhotoLeftMargin = parentWidth/1.12f
        val tripPhotoTopMargin = Utils.convertDpToPixel(18f, context).toInt()
        val tripPhotoRightMargin = Utils.convertDpToPixel(25f, context).toInt()

        imgTripPhoto = ImageView(context)
        imgTripPhoto!!.adjustViewBounds = true
        imgTripPhoto!!.scaleType = ImageView.ScaleType.CENTER_CROP

        photoParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, parentHeight)
        photoParams.setMargins(tripPhotoLeftMargin.toInt(), tripPhotoTopMargin, tripPhotoRightMargin, 0)
        imgTripPhoto!!.layoutParams = photoParams
        imgTripPhoto!!.setPadding(0,0,0, tripPhotoPadding.toInt())

        vgPostcard!!.addView(imgTripPhoto)

        val leftPadding = Utils.convertDpToPixel(20f, context).toInt()
        // Integer division: a 600 px height starts the caption 220 px down, and a 1000 px width
        // puts it 570 px from the left, beside the photo.
        val topMargin = parentHeight/3 + 20
        val leftMargin = parentWidth/2 + 70
        // Extra line spacing is derived from height and applied as dp: 600 / 150 = 4, so 4 dp is
        // added between lines with a multiplier of 1.
        val lineSpacing = parentHeight/150

        txtCaption = TextView(context)
        txtCaption!!.textSize = 14.0f
        txtCaption!!.setPadding(0,0, leftPadding,0)
        txtCaption!!.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing.toFloat(), resources.displayMetrics), 1f)

        val captionParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, parentHeight)
        captionParams.setMargins(leftMargin,topMargin,0,0)

        txtCaption!!.layoutParams = captionParams
        vgPostcard!!.addView(txtCaption)
    }

    /**
     * Both images show a half-size thumbnail first. trip.gpsDevice must be non-null, and every
     * view used here comes from setUI.
     */
    fun setData(uri: String, caption: String, trip: Trip){
        val loadOptions = GlideApp.with(context)
            .load(uri)
            .thumbnail(0.5f)
        loadOptions.into(imgPhoto!!)

        val loadTripDeviceImg = GlideApp.with(context)
            .load(trip.gpsDevice!!.image)
            .thumbnail(0.5f)
        loadTripDeviceImg.into(imgTripPhoto!!)

        txtCaption!!.text = caption
    }
}
