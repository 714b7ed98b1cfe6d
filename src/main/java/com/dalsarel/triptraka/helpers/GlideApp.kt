package com.dalsarel.triptraka.helpers

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Entry point for image loads. Each overload hands out Glide's RequestManager for the given
 * context, activity or view, so a load follows that owner's lifecycle.
 */
object GlideApp {

    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)

    @JvmStatic
    fun with(activity: FragmentActivity): RequestManager = Glide.with(activity)

    @JvmStatic
    fun with(view: View): RequestManager = Glide.with(view)
}
