/*
 * A feature tile that inflates view_btn_main into itself, then styles its icon, uppercase label
 * and text size from XML attributes. Later, code binds a FeatureButtonItem through
 * featureButtonData, which replaces the label, decides visibility and may set the item's active
 * flag from its time window. setCount shows a badge and enableInfoButton reveals a clickable info
 * image; all of these use the child views found in init, which every constructor runs first.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.FeatureButtonItem

class BrFeatureButton : RelativeLayout {
    private var imgIcon: ImageView? = null
    private lateinit var imgButton: ImageView
    private var txtLabel: TextView? = null
    private var txtCount: TextView? = null

    /**
     * Resource id read from the image attribute; 0 means none, in which case init hides the icon.
     */
    internal var imageSrc: Int = 0
    var featureName: String? = null
        private set
    var featureButtonData: FeatureButtonItem? = null
        set(data) {
            field = data
            if (data != null) {
                txtLabel!!.text = data.title!!.uppercase()
                if (data.enabled!!) {
                    val dateStartRangeUtcStr = data.activeStartUtc
                    val dateEndRangeUtcStr = data.activeEndtUtc
                    this.visibility = View.VISIBLE
                    // Without both window bounds the item's active flag is left as it was.
                    if (dateStartRangeUtcStr.isNullOrEmpty() || dateEndRangeUtcStr.isNullOrEmpty())
                        return
                    val dateDiffMinsStart =
                        Utils.getDateDifferenceMins(dateStartRangeUtcStr, true)
                    val dateDiffMinsEnd =
                        Utils.getDateDifferenceMins(dateEndRangeUtcStr, true)
                    Log.i(
                        context, "SurveyAvailable",
                        "Time remaining for survey to be available in "
                                + dateDiffMinsStart + " minutes"
                    )
                    // active becomes true only when the start difference is zero or more and the
                    // end difference is zero or less; for example, start 30 and end -30 gives
                    // true, while start -5 gives false.
                    data.active = (dateDiffMinsStart!! >= 0 && dateDiffMinsEnd!! <= 0)
                } else
                    this.visibility = View.GONE
            } else
                this.visibility = View.GONE
        }

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Inflating with this as the root attaches the layout's views to the tile, so the lookups
        // below find them.
        View.inflate(context, R.layout.view_btn_main, this)

        imgIcon = findViewById(R.id.img_btn_icon)
        imgButton = findViewById(R.id.btn_action_info)
        txtLabel = findViewById(R.id.txt_label)
        txtCount = findViewById(R.id.txt_count)

        // A tile created in code skips styling, so the label stays as the layout sets it and
        // featureName stays null.
        if (attrs == null)
            return

        // Styleable indices: 0 feature name, 1 image, 2 label, 4 font size, 5 color
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BrFeatureButton)
        imageSrc = typedArray.getResourceId(1, 0)
        val buttonLabel = typedArray.getString(2)
        val buttonFeatureName =
            typedArray.getString(0)
        // Both the 14 fallback and the result are in pixels, which is why the text size is set
        // with COMPLEX_UNIT_PX.
        val fontSize = typedArray.getDimensionPixelSize(4, 14)
        val buttonColor = typedArray.getColor(
            5,
            ContextCompat.getColor(context, R.color.colorPrimary)
        )
        typedArray.recycle()
        featureName = buttonFeatureName
        if (imageSrc != 0)
            imgIcon!!.setImageResource(imageSrc)
        else
            imgIcon!!.visibility = View.GONE
        txtLabel!!.text = buttonLabel?.uppercase()
        txtLabel!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
        imgIcon!!.setColorFilter(buttonColor)
    }

    fun setCount(count: Int) {
        // A count of zero or less hides the badge rather than showing a number.
        if (count > 0) {
            txtCount!!.visibility = View.VISIBLE
            txtCount!!.text = count.toString()
        } else
            txtCount!!.visibility = View.GONE
    }

    fun enableInfoButton(listener: View.OnClickListener) {
        imgButton.visibility = View.VISIBLE
        imgButton.setOnClickListener(listener)
    }
}
