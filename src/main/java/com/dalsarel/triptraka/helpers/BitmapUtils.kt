/*
 * Loads bitmaps from content URIs, file paths or remote URLs, and turns bitmaps into Base64 PNG
 * text or saved files. Local and content images decode synchronously on the calling thread. Remote
 * images suspend on a Glide request whose result comes back through RemoteBitmapTarget.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dalsarel.triptraka.MainApplication
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.ByteArrayOutputStream
import java.io.File

object BitmapUtils {
    /**
     * Scales the image to cover the whole maxWidth by maxHeight box while keeping its aspect
     * ratio, so one side matches its maximum and the other reaches or passes it, give or take
     * float truncation. For a 400x200 image (ratio 2.0) in a 100x100 box, the else branch sets
     * height 50, raises it to 100 and sets width 200, giving 200x100. A zero or negative maximum
     * returns the input unscaled.
     */
    fun resize(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        var finalWidth = maxWidth
        var finalHeight = maxHeight
        if (maxHeight > 0 && maxWidth > 0) {
            val currentAspectRatio = image.width.toFloat() / image.height.toFloat()
            if (maxWidth.toFloat() / maxHeight.toFloat() > currentAspectRatio) {
                finalWidth = (maxHeight.toFloat() * currentAspectRatio).toInt()
                if (finalWidth < maxWidth) {
                    val diff = maxWidth - finalWidth
                    finalWidth += diff
                    finalHeight = (finalWidth.toFloat() / currentAspectRatio).toInt()
                }
            } else {
                finalHeight = (maxWidth.toFloat() / currentAspectRatio).toInt()
                if (finalHeight < maxHeight) {
                    val diff = maxHeight - finalHeight
                    finalHeight += diff
                    finalWidth = (finalHeight.toFloat() * currentAspectRatio).toInt()
                }
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
        }
        return image
    }


    fun bitmapFromPath(path: String, isCollage: Boolean = false): Bitmap {
        Log.d("ISCOLLAGE", isCollage.toString())
        // Content URIs skip the rotation step, so isCollage has no effect on them, and the !!
        // calls throw if no activity is current.
        if (path.startsWith("content://")) {
            val source = ImageDecoder.createSource(
                MainApplication.instance!!.currentActivity!!.contentResolver,
                Uri.parse(path)
            )
            return ImageDecoder.decodeBitmap(source)
        }

        val filePath = File(path).path
        val bitmap = BitmapFactory.decodeFile(filePath)
        // Collage images keep their decoded orientation, while the others go through
        // ImageUtility.rotateImageIfRequired with the same path.
        return if (isCollage) bitmap
        else ImageUtility.rotateImageIfRequired(bitmap, filePath)
    }

    fun base64FromBitmap(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the encoder ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val byteArray = baos.toByteArray()
        // Base64.DEFAULT breaks the output into lines, so the string contains newlines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    fun saveBitmap(context: Context, bitmap: Bitmap): String {
        return ImageUtility.saveBitmapToFile(context, bitmap)
    }

    /**
     * Suspends until Glide delivers the bitmap through RemoteBitmapTarget; a failed load throws
     * IOException.
     */
    suspend fun bitmapFromRemote(path: String, context: Context): Bitmap = suspendCancellableCoroutine { cont ->
        val glide = GlideHelper(context).getGlideUrl(path)
        // The request is tied to the application context, not the context passed in, so an
        // activity stopping does not clear it; the passed context only builds the URL.
        GlideApp.with(MainApplication.appContext())
            .asBitmap()
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
            )
            .load(glide)
            .into(RemoteBitmapTarget(cont))
    }
}
