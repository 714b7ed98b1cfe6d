package com.dalsarel.triptraka.helpers

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.models.ExifData
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Future
import org.jetbrains.anko.doAsyncResult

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

object ImageUtility {

    /**
     * EXIF tags that carry where and when a photo was taken.
     */
    private val locationAndDateTags = arrayOf(
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_OFFSET_TIME,
        ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
        ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP
    )

    /**
     * MIME type from the content resolver for a content URI, otherwise from the file extension,
     * e.g. "image/heic". Null when unknown.
     */
    fun getMimeType(context: Context, path: String): String? {
        if (path.startsWith("content://")) {
            return context.contentResolver.getType(Uri.parse(path))
        }
        val extension = File(path).extension.lowercase(Locale.US)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Location and date taken from the image's EXIF. The date is given as "yyyy-MM-dd HH:mm:ss"
     * (camera local time). Null when the image cannot be read.
     */
    fun getExifData(context: Context, uri: Uri): ExifData? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val exif = ExifInterface(input)
                val location = exif.latLong?.let { LatLng(it[0], it[1]) }
                val exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                ExifData(location, exifDate?.let { convertExifDate(it) })
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Copies the location and date tags of source (a path or content URI) into the JPEG at
     * destination.
     */
    fun copyExif(source: String, destination: String) {
        try {
            val sourceExif = openStream(source).use { ExifInterface(it) }
            val destinationExif = ExifInterface(destination)
            locationAndDateTags.forEach { tag ->
                sourceExif.getAttribute(tag)?.let { destinationExif.setAttribute(tag, it) }
            }
            destinationExif.saveAttributes()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Decodes the image at path (a path or content URI) upright, scaled down so that its longer
     * side is at most maxPixels. The Future gives null when the image cannot be decoded.
     */
    fun resizeImage(path: String, maxPixels: Int): Future<Bitmap?> = doAsyncResult {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        openStream(path).use { BitmapFactory.decodeStream(it, null, options) }
        options.inSampleSize = calculateInSampleSize(options, maxPixels, maxPixels)
        options.inJustDecodeBounds = false
        val decoded = openStream(path).use { BitmapFactory.decodeStream(it, null, options) }
            ?: return@doAsyncResult null

        val bitmap = rotateImageIfRequired(decoded, path)
        val longerSide = maxOf(bitmap.width, bitmap.height)
        if (longerSide <= maxPixels) {
            return@doAsyncResult bitmap
        }
        val scale = maxPixels.toFloat() / longerSide
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt(),
            (bitmap.height * scale).toInt(),
            true
        )
    }

    /**
     * Saves bitmap as a JPEG under the app's files dir and returns its path. isHighQuality false
     * (for low-res copies) compresses at quality 80 instead of 100. Throws when bitmap is null.
     */
    fun saveBitmapToFile(context: Context, bitmap: Bitmap?, isHighQuality: Boolean = true): String {
        val dir = File(context.filesDir, "images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "img_${UUID.randomUUID()}.jpg")
        FileOutputStream(file).use {
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, if (isHighQuality) 100 else 80, it)
        }
        return file.absolutePath
    }

    /**
     * Writes bitmap as a JPEG file and returns its path.
     */
    fun convertImageToJpg(context: Context, bitmap: Bitmap): String = saveBitmapToFile(context, bitmap)

    /**
     * Turns and flips bitmap as the EXIF orientation of the image at path (a path or content URI)
     * says. The bitmap is returned unchanged when the orientation is normal or unreadable.
     */
    fun rotateImageIfRequired(bitmap: Bitmap, path: String): Bitmap {
        val orientation = try {
            openStream(path).use { ExifInterface(it) }
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Largest power of two that keeps both decoded sides at or above the requested size.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int =
        sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)

    fun calculateInSampleSize(info: ImageDecoder.ImageInfo, reqWidth: Int, reqHeight: Int): Int =
        sampleSize(info.size.width, info.size.height, reqWidth, reqHeight)

    private fun sampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /** The picture at path: a file, or a content or file address through the content resolver. */
    fun openStream(path: String): InputStream =
        if (path.startsWith("content://") || path.startsWith("file://"))
            MainApplication.appContext().contentResolver.openInputStream(Uri.parse(path))
                ?: throw FileNotFoundException(path)
        else
            File(path).inputStream()

    /**
     * EXIF writes dates as "yyyy:MM:dd HH:mm:ss".
     */
    private fun convertExifDate(exifDate: String): String? {
        return try {
            val date = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(exifDate)!!
            SimpleDateFormat(Utils.DATE_FORMAT, Locale.US).format(date)
        } catch (e: ParseException) {
            null
        }
    }
}
