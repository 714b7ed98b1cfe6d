/*
 * Button that switches on uniform text auto-sizing between the small and normal font dimensions,
 * makes its current typeface bold and sets fixed side padding. Every constructor runs the same
 * setup.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.TextViewCompat

import com.dalsarel.triptraka.R

import kotlin.math.roundToInt

class BrButton : AppCompatButton {
    constructor(context: Context) : super(context)  {
        initViews()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)  {
        initViews()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)  {
        initViews()
    }

    private fun initViews() {
        var minTextSize = resources.getDimensionPixelOffset(R.dimen.fnt_size_small).toFloat()
        var maxTextSize = resources.getDimensionPixelOffset(R.dimen.fnt_size_normal).toFloat()
        // Convert pixel sizes to dp for the auto-size configuration
        minTextSize /= resources.displayMetrics.density
        maxTextSize /= resources.displayMetrics.density
        // Sizes are rounded to whole dp and change in 1 dp steps. For example, 24 px and 32 px at
        // density 2 give a range of 12 to 16 dp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minTextSize.roundToInt(), maxTextSize.roundToInt(), 1, TypedValue.COMPLEX_UNIT_DIP)
        setTypeface(typeface, Typeface.BOLD)
        // Padding is in raw pixels, so it does not scale with screen density.
        setPadding(10, 0, 10, 0)
    }
}
