package com.dalsarel.triptraka.helpers

import android.util.Pair
import com.theartofdev.edmodo.cropper.CropImageView

/**
 * The settings of a CropImageView, kept so they can be applied again as a whole. The initial
 * values are the view's own defaults.
 */
class CropImageViewOptions {
    var scaleType: CropImageView.ScaleType = CropImageView.ScaleType.FIT_CENTER
    var cropShape: CropImageView.CropShape = CropImageView.CropShape.RECTANGLE
    var guidelines: CropImageView.Guidelines = CropImageView.Guidelines.ON_TOUCH
    var aspectRatio: Pair<Int, Int> = Pair(1, 1)
    var fixAspectRatio: Boolean = false
    var multitouch: Boolean = false
    var showCropOverlay: Boolean = true
    var showProgressBar: Boolean = true
    var autoZoomEnabled: Boolean = true
    var maxZoomLevel: Int = 4
    var flipHorizontally: Boolean = false
    var flipVertically: Boolean = false
}
