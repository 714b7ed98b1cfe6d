/*
 * A radio button that tints its button and its text with the app colours and, when the smallest
 * screen width is at least 600 dp, draws 1.4 times larger.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.RadioButton

import androidx.core.content.ContextCompat

import com.dalsarel.triptraka.R

class BrRadioButton : RadioButton {
    constructor(context: Context?) : super(context) {
        iniCheckBox()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        iniCheckBox()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        iniCheckBox()
    }

    fun iniCheckBox() {
        val tintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary))
        buttonTintList = tintList
        val configuration = context.resources.configuration
        setTextColor(ContextCompat.getColor(context, R.color.colorTextDark))
        if (configuration.smallestScreenWidthDp >= 600) {
            // Scaling changes only how the view is drawn, not its measured size, so the enlarged
            // button can overlap its neighbours.
            scaleX = 1.4f
            scaleY = 1.4f
        }
    }
}
