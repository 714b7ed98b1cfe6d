/*
 * Lets the user crop an image passed in as a path or content URI and returns the cropped result to
 * the caller. iniData turns the "image_uri" extra into fileUri. iniViews loads that URI into the
 * CropImageView asynchronously and registers this activity for the load callback, the crop
 * callback and the toolbar clicks. cropImageOption mirrors the view's settings, so the aspect
 * dialog can change one field and push the whole set back. Done starts an async crop, and
 * onCropImageComplete saves the bitmap, puts its path in the "data_uri" extra and closes the page
 * with RESULT_OK.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.util.Pair
import android.view.View
import android.widget.ImageView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.CropImageViewOptions
import com.dalsarel.triptraka.helpers.ImageUtility
import com.dalsarel.triptraka.widgets.BrTextView
import com.theartofdev.edmodo.cropper.CropImageView

class CropImagePage : BrBaseActivity(), CropImageView.OnCropImageCompleteListener,
    CropImageView.OnSetImageUriCompleteListener {

    lateinit var cropImageView: CropImageView
    lateinit var fileUri: Uri
    /**
     * Working copy of the crop settings: initializeCropOption fills it from the view, the aspect
     * dialog edits it, and setCropImageViewOptions writes it back.
     */
    val cropImageOption = CropImageViewOptions()

    override fun contentLayoutResource(): Int = R.layout.content_crop_image

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("CropImage")

        setHasBack(true)
        setHasNotification(false)
        setHasToolbar(false)

        val imagePath = intent.getStringExtra("image_uri")!!

        if (imagePath.startsWith("content://")) {
            fileUri = Uri.parse(imagePath)
        } else {
            fileUri = Uri.parse("file://$imagePath")
        }
    }

    override fun iniViews() {
        super.iniViews()

        cropImageView = findViewById(R.id.cropimageview)

        cropImageView.setOnCropImageCompleteListener(this)

        cropImageView.setOnSetImageUriCompleteListener(this)

        // Loading runs off the UI thread and ends in onSetImageUriComplete, so the listener is
        // registered before the load starts and the completion is not missed.
        cropImageView.setImageUriAsync(fileUri)

        findViewById<BrTextView>(R.id.txt_done).setOnClickListener(this)

        findViewById<BrTextView>(R.id.txt_cancel).setOnClickListener(this)

        findViewById<ImageView>(R.id.img_rotate_left).setOnClickListener(this)

        findViewById<ImageView>(R.id.img_rotate_right).setOnClickListener(this)

        findViewById<ImageView>(R.id.img_aspect_ratio).setOnClickListener(this)

        findViewById<ImageView>(R.id.img_reset).setOnClickListener(this)

        // Must run after findViewById above, because it reads the current settings from
        // cropImageView.
        initializeCropOption()
    }

    /**
     * Copies the view's current settings into cropImageOption, so later writes through
     * setCropImageViewOptions keep these values instead of the defaults of a fresh
     * CropImageViewOptions.
     */
    fun initializeCropOption() {
        cropImageOption.scaleType = cropImageView.scaleType
        cropImageOption.cropShape = cropImageView.cropShape
        cropImageOption.guidelines = cropImageView.guidelines
        cropImageOption.aspectRatio = cropImageView.aspectRatio
        cropImageOption.fixAspectRatio = cropImageView.isFixAspectRatio

        cropImageOption.showCropOverlay = cropImageView.isShowCropOverlay
        cropImageOption.showProgressBar = cropImageView.isShowProgressBar

        cropImageOption.autoZoomEnabled = cropImageView.isAutoZoomEnabled

        cropImageOption.maxZoomLevel = cropImageView.maxZoom

        cropImageOption.flipHorizontally = cropImageView.isFlippedHorizontally
        cropImageOption.flipVertically = cropImageView.isFlippedVertically
    }

    /**
     * Applies every field of options to the view, with aspectRatio's first and second values
     * passed as the width and height of the ratio.
     */
    fun setCropImageViewOptions(options: CropImageViewOptions) {
        cropImageView.run {
            scaleType = options.scaleType
            cropShape = options.cropShape
            guidelines = options.guidelines
            setAspectRatio(options.aspectRatio.first, options.aspectRatio.second)
            setFixedAspectRatio(options.fixAspectRatio)
            setMultiTouchEnabled(options.multitouch)
            setShowCropOverlay(options.showCropOverlay)
            setShowProgressBar(options.showProgressBar)
            setAutoZoomEnabled(options.autoZoomEnabled)
            maxZoom = options.maxZoomLevel
            setFlippedHorizontally(options.flipHorizontally)
            setFlippedVertically(options.flipVertically)
        }
    }

    /**
     * Reloads the original file, replacing any cropped bitmap the view is showing, then resets the
     * crop rectangle; onSetImageUriComplete later widens it to the whole image.
     */
    fun resetCropRect() {
        cropImageView.setImageUriAsync(fileUri)
        cropImageView.resetCropRect()
    }

    fun showAspectListAlert() {
        val builder = AlertDialog.Builder(this)

        // Images taller than wide get tall ratios and all others get wide ones, so the choices
        // match the image's orientation.
        val ratios = if (cropImageView.wholeImageRect.height() > cropImageView.wholeImageRect.width()) {
            arrayOf(
                "Original",
                "Square",
                "2:3",
                "3:5",
                "3:4",
                "4:5",
                "5:7",
                "9:16"
            )
        } else {
            arrayOf(
                "Original",
                "Square",
                "3:2",
                "5:3",
                "4:3",
                "5:4",
                "7:5",
                "16:9"
            )
        }
        builder.setItems(
            ratios
        ) { dialog, index ->
            when (index) {
                // Original frees the crop box to any shape; the last aspectRatio stays stored but
                // is no longer enforced.
                0 -> {
                    cropImageOption.fixAspectRatio = false
                }
                1 -> {
                    cropImageOption.fixAspectRatio = true
                    cropImageOption.aspectRatio = Pair(1, 1)
                }
                else -> {
                    // Entries from index 2 on are parsed, e.g. "3:5" splits into ["3","5"] and
                    // becomes Pair(3, 5) with the ratio fixed.
                    val ratiosString = ratios[index]
                    if (ratiosString.contains(":")) {
                        val ratio = ratiosString.split(":")
                        cropImageOption.aspectRatio = Pair(ratio[0].toInt(), ratio[1].toInt())
                        cropImageOption.fixAspectRatio = true
                    }
                }
            }
            // Pushes the full option set to the view after every choice, not just the field that
            // changed.
            setCropImageViewOptions(cropImageOption)
        }

        val dialog = builder.create()
        dialog.show()
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.img_aspect_ratio -> {
                showAspectListAlert()
            }
            R.id.img_reset -> {
                resetCropRect()
            }
            R.id.img_rotate_left -> {
                // Negative degrees rotate counterclockwise and positive degrees clockwise, in 90
                // degree steps.
                cropImageView.rotateImage(-90)
            }
            R.id.img_rotate_right -> {
                cropImageView.rotateImage(90)
            }
            R.id.txt_cancel -> {
                finish()
            }
            R.id.txt_done -> {
                // The cropped image arrives later in onCropImageComplete; nothing is returned to
                // the caller until then.
                cropImageView.getCroppedImageAsync()
            }
        }
    }

    /**
     * Runs after getCroppedImageAsync finishes, and a null result leaves the page open. The view
     * first shows the cropped bitmap with the crop box covering all of it. ImageUtility then saves
     * the bitmap, and its path goes back on the launching intent under "data_uri".
     */
    override fun onCropImageComplete(view: CropImageView?, result: CropImageView.CropResult?) {
        if(result != null ){
            cropImageView.setImageBitmap(result.bitmap)
            cropImageView.setCropRect(cropImageView.wholeImageRect)

            val bitmap = result.bitmap

            val localPath = ImageUtility.saveBitmapToFile(this, bitmap)
            val intent = this.intent
            intent.putExtra("data_uri", localPath)
            setResult(Activity.RESULT_OK, intent)
            // This override detaches the listeners and finishes the page, so setResult has to come
            // before it.
            onBackPressed()
        }
    }

    override fun onSetImageUriComplete(view: CropImageView?, uri: Uri?, error: Exception?) {
        // Runs after each load, resets included, and makes the crop box cover the whole image; the
        // error argument is not checked.
        cropImageView.setCropRect(cropImageView.wholeImageRect)
    }

    /**
     * Clears the image and removes both listeners before closing, so a callback still pending does
     * not reach this activity once it has finished.
     */
    override fun onBackPressed() {
        cropImageView.setImageUriAsync(null)
        cropImageView.setOnCropImageCompleteListener(null)
        cropImageView.setOnSetImageUriCompleteListener(null)
        super.onBackPressed()
    }
}
