/*
 * A text view that takes its size from android:textSize in XML, falling back to the fnt_size_small
 * dimension; a view built in code keeps the default size.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.dalsarel.triptraka.R

class BrTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        setFont(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setFont(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setFont(attrs)
    }

    private fun setFont(attrs: AttributeSet?) {
        if (attrs != null) {
            val systemAttrs = intArrayOf(android.R.attr.textSize)
            val array = context.obtainStyledAttributes(attrs, systemAttrs)
            val typedArray =
                array.getDimensionPixelSize(0, resources.getDimensionPixelSize(R.dimen.fnt_size_small))
            array.recycle()
            // The pixel size is divided by density and passed to the sp-based setter; for example,
            // 42 px at density 3 becomes 14 sp.
            this.textSize = typedArray / resources.displayMetrics.density

        }
    }


}
