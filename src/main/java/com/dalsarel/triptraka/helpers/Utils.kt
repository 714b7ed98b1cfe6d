package com.dalsarel.triptraka.helpers

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.dalsarel.triptraka.models.FileUploadProgress
import io.reactivex.FlowableEmitter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLConnection
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.source

object Utils {

    /**
     * Local dates kept by the app (last checks, ping time) use this pattern in the device time
     * zone, the same one Preferences.setPingResult writes.
     */
    const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    /**
     * Dates sent by the server, read as UTC.
     */
    private const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

    private const val TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    private const val CHUNK_SIZE = 1024 * 1024

    /**
     * Patterns tried by the readable-date helpers, longest first.
     */
    private val readableInputFormats = arrayOf(
        SERVER_DATE_FORMAT, DATE_FORMAT, "yyyy-MM-dd", "HH:mm:ss", "HH:mm"
    )

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: View(activity)
        hideKeyboard(view)
    }

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /*------------------------------- Dates and timestamps -------------------------------*/

    fun getDateNow(): String = SimpleDateFormat(DATE_FORMAT, Locale.US).format(Date())

    /**
     * Property form of getDateNow for callers that read Utils.dateNow.
     */
    val dateNow: String
        @JvmName("dateNowProperty") get() = getDateNow()

    /**
     * Current time in UTC, e.g. "2024-05-01T10:15:30.250Z".
     */
    fun getTimeStamp(): String = utcFormat(TIMESTAMP_FORMAT).format(Date())

    /**
     * The form of a timestamp that goes into a request signature: the same UTC instant as
     * "yyyy-MM-dd HH:mm:ss". Throws ParseException when the timestamp does not start with
     * "yyyy-MM-dd'T'HH:mm:ss".
     */
    fun getTimestampSignature(timestamp: String): String {
        val date = utcFormat(SERVER_DATE_FORMAT).parse(timestamp)!!
        return utcFormat(DATE_FORMAT).format(date)
    }

    fun getTimestamSignatureNow(): String = getTimestampSignature(getTimeStamp())

    /**
     * Used as the time prefix of each log line.
     */
    fun getTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    /**
     * Seconds from date until now: positive for a date in the past. Null when date is null or
     * does not parse.
     */
    fun getDateDifferenceSeconds(date: String?): Long? =
        millisSince(date, false, DATE_FORMAT)?.let { it / 1000 }

    /**
     * Minutes from date until now: positive for a date in the past. Null when date is null or
     * does not parse. Without a format, UTC dates are read as server dates and others as
     * DATE_FORMAT.
     */
    fun getDateDifferenceMins(date: String?, isUtc: Boolean = false, format: String = defaultFormat(isUtc)): Long? =
        millisSince(date, isUtc, format)?.let { it / (60 * 1000) }

    /**
     * Hours from date until now: positive for a date in the past.
     */
    fun getDateDifferenceHour(date: String?): Long? =
        millisSince(date, false, DATE_FORMAT)?.let { it / (60 * 60 * 1000) }

    /**
     * Whole days from now until date: positive for a date in the future, negative once it has
     * passed. A null or unparseable date gives 0.
     */
    fun getDateDifference(date: String?, format: String, isUtc: Boolean): Long {
        val millis = millisSince(date, isUtc, format) ?: return 0
        return -millis / (24 * 60 * 60 * 1000)
    }

    /**
     * Month and day, e.g. "May 01". With isUtc the date is read as UTC and shown in the device
     * time zone. An unparseable date is returned as it is.
     */
    @JvmStatic
    fun getMonthAndDay(date: String, isUtc: Boolean = false): String =
        formatReadable(date, "MMM dd", isUtc) ?: date

    /**
     * E.g. "May 01, 2024". A null date gives "" and an unparseable one is returned as it is.
     */
    fun getReadableDate(date: String?): String =
        formatReadable(date, "MMM dd, yyyy") ?: date ?: ""

    /**
     * Reads date with the given pattern and shows it with the weekday, e.g. "Wed, May 01".
     */
    fun getReadableDateWithDay(date: String?, format: String): String {
        if (date == null) return ""
        return try {
            val parsed = SimpleDateFormat(format, Locale.US).parse(date)!!
            SimpleDateFormat("EEE, MMM dd", Locale.getDefault()).format(parsed)
        } catch (e: ParseException) {
            date
        }
    }

    /**
     * Time of day of date, e.g. "09:30 AM".
     */
    fun getReadableDateTime(date: String?): String =
        formatReadable(date, "hh:mm a") ?: date ?: ""

    /**
     * date shown with the given output pattern.
     */
    fun getReadableDateFormat(date: String?, format: String): String =
        formatReadable(date, format) ?: date ?: ""

    /**
     * date shown with the given output pattern, or null when it is null or does not parse.
     */
    fun getReadbleTime(date: String?, format: String): String? = formatReadable(date, format)

    /**
     * Hour of date, e.g. "9 AM".
     */
    fun getReadbleHour(date: String?): String =
        formatReadable(date, "h a") ?: date ?: ""

    /**
     * E.g. "May 01, 2024 09:30 AM".
     */
    fun getNotificationReadableDate(date: String): String =
        formatReadable(date, "MMM dd, yyyy hh:mm a") ?: date

    private fun defaultFormat(isUtc: Boolean) = if (isUtc) SERVER_DATE_FORMAT else DATE_FORMAT

    private fun utcFormat(pattern: String): SimpleDateFormat {
        val dateFormat = SimpleDateFormat(pattern, Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat
    }

    private fun millisSince(date: String?, isUtc: Boolean, format: String): Long? {
        if (date == null) return null
        val dateFormat = if (isUtc) utcFormat(format) else SimpleDateFormat(format, Locale.US)
        return try {
            val parsed = dateFormat.parse(date) ?: return null
            Date().time - parsed.time
        } catch (e: ParseException) {
            null
        }
    }

    private fun parseReadable(date: String, isUtc: Boolean): Date? {
        for (pattern in readableInputFormats) {
            val dateFormat = if (isUtc) utcFormat(pattern) else SimpleDateFormat(pattern, Locale.US)
            dateFormat.isLenient = false
            try {
                return dateFormat.parse(date)
            } catch (e: ParseException) {
            }
        }
        return null
    }

    private fun formatReadable(date: String?, outputFormat: String, isUtc: Boolean = false): String? {
        if (date == null) return null
        val parsed = parseReadable(date, isUtc) ?: return null
        return SimpleDateFormat(outputFormat, Locale.getDefault()).format(parsed)
    }

    /*------------------------------- Signing and hashing -------------------------------*/

    /**
     * HMAC-SHA256 of data keyed by key, Base64 without line breaks. Throws when key is null.
     */
    fun hashMac(data: String, key: String?): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key!!.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val hash = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * MD5 of the picture at path (a file, or a content address such as a gallery photo's) as
     * lowercase hex.
     */
    fun getImageMD5(path: String): String = ImageUtility.openStream(path).use { it.readBytes() }.let { getChunkImageMD5(it) }

    /**
     * MD5 of bytes as lowercase hex.
     */
    fun getChunkImageMD5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The picture at path (a file or a content address) cut into 1 MB pieces in order; the last
     * piece holds the rest. Null when it cannot be read.
     */
    fun getChunkByteArray(context: Context, path: String): List<ByteArray>? {
        return try {
            val bytes = ImageUtility.openStream(path).use { it.readBytes() }
            (bytes.indices step CHUNK_SIZE).map { start ->
                bytes.copyOfRange(start, minOf(start + CHUNK_SIZE, bytes.size))
            }
        } catch (e: IOException) {
            Log.e(context, "Utils", "Unable to read $path for chunking", e)
            null
        }
    }

    /**
     * The file part "file" of an upload. While it is written, the share sent so far (0 to 1) is
     * emitted as FileUploadProgress for syncId.
     */
    fun createMultipartBody(filePath: String, emitter: FlowableEmitter<FileUploadProgress>, syncId: String?): MultipartBody.Part {
        val file = File(filePath)
        val mediaType = (URLConnection.guessContentTypeFromName(file.name) ?: "image/jpeg").toMediaTypeOrNull()
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = mediaType

            override fun contentLength(): Long = file.length()

            override fun writeTo(sink: BufferedSink) {
                val total = contentLength()
                var uploaded = 0L
                file.source().use { source ->
                    val buffer = Buffer()
                    var read = source.read(buffer, 8192)
                    while (read != -1L) {
                        sink.write(buffer, read)
                        uploaded += read
                        emitter.onNext(FileUploadProgress(syncId, uploaded.toDouble() / total))
                        read = source.read(buffer, 8192)
                    }
                }
            }
        }
        return MultipartBody.Part.createFormData("file", file.name, body)
    }

    /*------------------------------- Network -------------------------------*/

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * True when the active connection is Wi-Fi.
     */
    @Suppress("DEPRECATION")
    fun isWifiEnabled(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /*------------------------------- Display and assets -------------------------------*/

    fun convertDpToPixel(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Null when the asset is missing or not an image.
     */
    fun getBitmapFromAssets(context: Context, fileName: String): Bitmap? {
        return try {
            context.assets.open(fileName).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    /*------------------------------- Trip files -------------------------------*/

    fun getDirectoryDailyCruise(context: Context, tripId: String): File = tripDirectory(context, tripId, "daily_cruise")

    fun getDirectoryCruiseInfo(context: Context, tripId: String): File = tripDirectory(context, tripId, "cruise_info")

    fun getDirectoryGuestEDoc(context: Context, tripId: String): File = tripDirectory(context, tripId, "guest_edoc")

    fun getDirectoryOffers(context: Context, tripId: String): File = tripDirectory(context, tripId, "offers")

    fun getDirectoryDiningMenu(context: Context, tripId: String, restaurantId: String): File =
        tripDirectory(context, tripId, "dining_menu" + File.separator + restaurantId)

    /**
     * <files dir>/trips/<tripId>/<name>, created when missing.
     */
    private fun tripDirectory(context: Context, tripId: String, name: String): File {
        val dir = File(context.filesDir, "trips" + File.separator + tripId + File.separator + name)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Writes the whole body to file, replacing its content.
     */
    @Throws(IOException::class)
    fun saveFile(body: ResponseBody, file: File) {
        body.byteStream().use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }
    }
}
