/*
 * Lets a NestedScrollView be locked so that touches neither start nor intercept a scroll.
 * isScrollable is read on each touch event, so changing it takes effect from the next gesture.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

class CustomNestedScrollView : NestedScrollView {
  var isScrollable: Boolean = true

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  fun setScrollingEnabled(scrollable: Boolean){
    isScrollable = scrollable
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // Declining ACTION_DOWN means this view does not become the target for the rest of the
    // gesture, so its move events never arrive here.
    return if (ev.action == MotionEvent.ACTION_DOWN) {
      if (isScrollable) {
        super.onTouchEvent(ev)
      } else {
        false
      }
    } else {
      super.onTouchEvent(ev)
    }
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    Log.d("TEST",ev.action.toString())
    // Returning false leaves touches with the children instead of taking them over to scroll.
    return if (!isScrollable) false else super.onInterceptTouchEvent(ev)

  }
}
