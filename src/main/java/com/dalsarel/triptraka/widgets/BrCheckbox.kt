/*
 * Checkbox whose constructor tints the box with the primary color, applies the regular asset font
 * and dark text color, and enlarges the box on tablets. Changing the enabled state later swaps the
 * tint between primary and dark grey.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.CheckBox

import androidx.core.content.ContextCompat

import com.dalsarel.triptraka.R

class BrCheckbox : CheckBox {
    constructor(context: Context) : super(context) {
        iniCheckBox()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        iniCheckBox()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        iniCheckBox()
    }

    /**
     * The tint is set again on every call, so disabling replaces the tint set during construction
     * and enabling again brings back primary.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        buttonTintList = if (enabled) {
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorDarkGrey))
        }
    }

    fun iniCheckBox() {
        buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary))
        val configuration = context.resources.configuration
        // Each instance builds its own Typeface from the asset file.
        val nwTypeface = Typeface.createFromAsset(context.assets, "font/fnt_regular.ttf")
        setTextColor(ContextCompat.getColor(context, R.color.colorTextDark))
        typeface = nwTypeface
        // Enlarge the checkbox on tablets
        if (configuration.smallestScreenWidthDp >= 600) {
            // Scaling does not change the measured layout size, so the enlarged box can draw past
            // its bounds into nearby views.
            scaleX = 1.4f
            scaleY = 1.4f
        }
    }
}
