package com.dalsarel.triptraka.helpers

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import com.dalsarel.triptraka.MainApplication
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream

@Throws(FileNotFoundException::class)
fun Bitmap.saveImage(context: Context): Uri? {
    // applicationName names the DCIM subfolder. MainApplication.instance must already be set,
    // otherwise this throws.
    val applicationName = MainApplication.instance!!.applicationName

    val outputStream: OutputStream?

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val contentResolver = context.contentResolver

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds. For example, 5,250
            // ms is stored as 5 seconds.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/$applicationName")
            // The pending flag hides the entry from other apps until the bytes are written. It is
            // cleared after writing.
            put(MediaStore.MediaColumns.IS_PENDING, true)
            // uptimeMillis restarts at boot, so names can repeat across reboots.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "img_${SystemClock.uptimeMillis()}")
        }

        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        // If the insert returns null, nothing is written and null is returned.
        if (uri != null) {
            val image = this
            outputStream = contentResolver.openOutputStream(uri)
            saveImageToStream(image, outputStream)
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
            contentResolver.update(uri, contentValues, null, null)
        }
        return uri
    } else {
        // Before Q, the image goes into the app's own external Pictures directory and is
        // registered through the DATA column.
        val imagesDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
            + File.separator + "ContentValues")
        if (!imagesDir.exists()) {
            imagesDir.mkdirs()
        }
        val name = "img_${SystemClock.uptimeMillis()}.jpeg"
        val file = File(imagesDir, name)
        outputStream = FileOutputStream(file)
        val image = this
        saveImageToStream(image, outputStream)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DATA, file.absolutePath)
        }
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // This returns a file Uri, not the MediaStore Uri from the insert.
        Uri.fromFile(file)
    }
}

/**
 * A null stream is skipped. Compression errors are printed and swallowed, so callers get no
 * failure signal.
 */
fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?) {
    if (outputStream != null) {
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
