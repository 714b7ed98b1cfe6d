/*
 * Connects a Glide bitmap request to a suspended coroutine by resuming the continuation with the
 * loaded bitmap, or with an IOException when the load fails.
 */
package com.dalsarel.triptraka.helpers

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The no-argument CustomTarget constructor asks Glide for the image at its original size.
 */
class RemoteBitmapTarget(
    private val cont: CancellableContinuation<Bitmap>
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        cont.resume(resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        cont.resumeWithException(IOException("Remote image could not be loaded"))
    }

    /**
     * There is nothing to release here, because the target keeps no reference to the bitmap after
     * passing it on.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
