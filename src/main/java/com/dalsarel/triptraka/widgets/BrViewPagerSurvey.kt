/*
 * A ViewPager for survey pages that sets its height to fit the current page's content and ignores
 * touch, so swiping doesn't change pages.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.dalsarel.triptraka.fragments.SurveyFragment

class BrViewPagerSurvey : ViewPager {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Measures the child at the given width with unbounded height and returns an exact spec of the
     * height it chose; for example, a page measuring 480 px tall yields EXACTLY 480.
     */
    internal fun getMeasureExactly(child: View, parentWidthMeasureSpec: Int): Int {
        var widthMeasureSpec = parentWidthMeasureSpec
        val heightMeasureSpec: Int
        child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(child.measuredHeight, View.MeasureSpec.EXACTLY)
        return heightMeasureSpec
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass sets measuredWidth, which a wrap_content height below reuses as an exact
        // width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        //WRAP_CONTENT
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val isWrapContent = heightMode == MeasureSpec.AT_MOST

        // in case there's no sub view yet
        if (getChildAt(0) == null) return

        val useWidth = measuredWidth
        val adapter = adapter!!
        // The cast assumes the adapter's items are SurveyFragments whose view already exists.
        val item = adapter.instantiateItem(this, currentItem)
        val frag = item as SurveyFragment
        val child = frag.view
        val parentWidthMeasureSpec = if (isWrapContent) { // WRAP_CONTENT
            MeasureSpec.makeMeasureSpec(useWidth, MeasureSpec.EXACTLY)
        } else {
            widthMeasureSpec
        }
        val height = getMeasureExactly(child!!, parentWidthMeasureSpec)
        // The second pass replaces the incoming height with the current page's measured height.
        super.onMeasure(parentWidthMeasureSpec, height)
    }

    /**
     * Because both touch methods return false, the pager neither intercepts nor consumes gestures.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
