package com.dalsarel.triptraka

import android.app.Activity
import android.app.Dialog
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.JobIntentService
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.bumptech.glide.Glide
import com.dalsarel.triptraka.activities.BrCruiseAlbumMainPage
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.services.SyncTripUpdateService
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Shared steps of the photo tests (photo album, adding photos, postcards, photo sync). */
object PhotoSteps {
    val context: Context get() = RuntimeEnvironment.getApplication()
    const val TRIP = "T200" // the seeded cruise that is under way

    /**
     * What signing up and in leaves on the device (ApiHelper.createAccount, BrApiHelper.login, the
     * registered cruise from DataManager.addTrip made active), then the app from its launcher.
     */
    fun startSignedInOnCruise(): Activity {
        BrAccountRepository(context).clearStorage()
        TripRepository(context).deleteAllPhotos()
        // Glide, JobIntentService and LocalBroadcastManager keep their state in statics, which
        // outlive a test's app (earlier albums would hear this test's uploads); a fresh process
        // starts without it.
        Glide.tearDown()
        (ReflectionHelpers.getStaticField<Any>(JobIntentService::class.java, "sClassWorkEnqueuer") as MutableMap<*, *>).clear()
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        return MapSteps.startOnCruise(TRIP)
    }

    /** The stand-in server for one test, with the app pointed at it. */
    class StandIn : ExternalResource() {
        lateinit var server: BackendServer

        override fun before() {
            server = BackendServer.start(0)
            System.setProperty("triptraka.baseUrl", server.baseUrl())
        }

        override fun after() {
            server.stop()
            System.clearProperty("triptraka.baseUrl")
        }
    }

    /** Lets the app's clock and threads run until condition holds. */
    fun idleUntil(what: String, timeoutMillis: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("waited in vain for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        idleUntil("$millis ms") { System.currentTimeMillis() > end }
    }

    /** Starts the activity the app asked for next, as the system would. */
    fun <T : Activity> open(intent: Intent = AppStart.nextStarted(10000)): T = screen<T>(intent).get()

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> screen(intent: Intent = AppStart.nextStarted(10000)): ActivityController<T> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

    /** Home, then its "my cruise" action, which opens the album of a cruise under way. */
    fun openAlbum(home: Activity): ActivityController<BrCruiseAlbumMainPage> {
        home.findViewById<View>(R.id.btn_action_my_cruise).performClick()
        return screen()
    }

    fun grid(activity: Activity): RecyclerView = activity.findViewById(R.id.recycler_view)

    /** Taps the cell at position of a grid once it is bound. */
    fun tapCell(grid: RecyclerView, position: Int, child: Int = 0) {
        idleUntil("grid cell $position") { grid.findViewHolderForAdapterPosition(position) != null }
        val cell = grid.findViewHolderForAdapterPosition(position)!!.itemView
        (if (child == 0) cell else cell.findViewById(child)).performClick()
        idle(200)
    }

    /** The texts a bound grid cell shows. */
    fun cellTexts(grid: RecyclerView, position: Int): List<String> {
        idleUntil("grid cell $position") { grid.findViewHolderForAdapterPosition(position) != null }
        return texts(grid.findViewHolderForAdapterPosition(position)!!.itemView)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(200)
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The texts the latest dialog shows. */
    fun dialogTexts(): List<String> = texts(dialog().window!!.decorView)

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun photos(): List<TripUpdate> = TripRepository(context).findAllPhotos(TRIP)

    private fun syncJob() = context.getSystemService(JobScheduler::class.java).allPendingJobs
        .firstOrNull { it.service.className == SyncTripUpdateService::class.java.name }

    /**
     * Runs the photo sync the way the app starts it (DataManager.checkSyncTask, as the scheduled
     * worker and the network listener do), and each run it enqueues again after a chunk or a
     * failure, until it enqueues none. Returns the number of runs.
     */
    fun runPhotoSync(maxRuns: Int = 10): Int {
        BrDataManager().checkSyncTask().get()
        var runs = 0
        while (runs < maxRuns) {
            idle(300)
            val job = syncJob() ?: return runs
            context.getSystemService(JobScheduler::class.java).cancel(job.id)
            val service = Robolectric.setupService(SyncTripUpdateService::class.java)
            SyncTripUpdateService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, Intent())
            runs++
            idleUntil("sync run $runs") { syncJob() != null || photos().none {
                it.syncStatus == TripUpdate.SyncStatus.PROCESSING_CHUNK.ordinal ||
                    (it.syncStatus == TripUpdate.SyncStatus.PROCESSING.ordinal && (it.totalChunk == 0 || it.flag != TripUpdate.Flag.UPLOAD.ordinal)) } }
        }
        return runs
    }

    /** A JPEG file with the EXIF a phone camera writes (where, unless [gps] is off, and when it was taken). */
    fun jpeg(name: String, width: Int = 1200, height: Int = 900, grain: Boolean = false, gps: Boolean = true): File {
        val file = File(context.cacheDir, name)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val random = java.util.Random(7)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y,
            if (grain) random.nextInt(0xFFFFFF) else (x * 255 / width shl 16) or (y * 255 / height shl 8))
        ImageIO.write(image, "jpg", file)
        ExifInterface(file.absolutePath).apply {
            if (gps) setLatLong(69.6492, 18.9553)
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:12:14 21:30:00")
            saveAttributes()
        }
        return file
    }

    /** The phone's picture library (MediaStore) holding the given pictures in one album. */
    fun offerDevicePictures(vararg files: File) {
        DevicePictures.files.clear()
        DevicePictures.files.addAll(files)
        Robolectric.buildContentProvider(DevicePictures::class.java).create("media")
    }

    class DevicePictures : ContentProvider() {
        companion object {
            val files = ArrayList<File>()
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            files.indices.forEach { i -> cursor.addRow(projection!!.map { if (it == "_id") "${i + 1}" else if (it == "bucket_id") "1" else "Camera" }) }
            return cursor
        }

        /** A read from the media store takes a moment, as on a phone. */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            Thread.sleep(300)
            return ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    val token: String get() = Preferences(context).token!!.value!!

    /** A call to the stand-in's API from outside the app (another phone), with a token or none. */
    fun api(server: BackendServer, method: String, path: String, token: String?, body: RequestBody = FormBody.Builder().build()): String {
        val request = Request.Builder().url(server.baseUrl() + "v1/" + path).method(method, body)
        token?.let { request.header("Authorization", "bearer $it") }
        OkHttpClient().newCall(request.build()).execute().use { return it.body!!.string() }
    }

    /** A postcard recipient the account adds (from any of its phones); returns its id. */
    fun addRecipient(server: BackendServer, email: String): String = JSONObject(api(server, "POST", "SocialEmail/Add", token,
        FormBody.Builder().add("email", email).build())).getJSONObject("Email").getString("Id")

    /** The image file the stand-in serves for a photo. */
    fun download(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /**
     * A fellow passenger posts a group-album photo to the cruise from another phone; returns its
     * id.
     */
    fun fellowPostsPhoto(server: BackendServer, message: String): Int {
        val token = JSONObject(api(server, "POST", "Account/Register", null, FormBody.Builder().add("Username", "luis@example.org")
            .add("Password", "secret2").add("FirstName", "Luis").add("LastName", "Moreno").build())).getString("Token")
        api(server, "POST", "trip/$TRIP/register", token)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("TripId", TRIP).addFormDataPart("Message", message)
            .addFormDataPart("AllowGroupAlbum", "true").addFormDataPart("Visible", "true")
            .addFormDataPart("file", "photo.jpg", jpeg("fellow.jpg", 300, 200).readBytes().toRequestBody("image/jpeg".toMediaType()))
            .build()
        return JSONObject(api(server, "POST", "tripupdate/post", token, body)).getInt("Id")
    }

    /** A photo of [path] (a gallery photo's content address, or the file) queued as the add-photo page queues it (flag UPLOAD, not started, a new sync id). */
    fun queuePhoto(file: File, message: String, path: String = file.absolutePath): TripUpdate {
        val photo = TripUpdate(null, TRIP, null, message, null, "", path, null, null, 69.65, 18.96, null, null,
            "2026-12-14 21:30:00", java.util.UUID.randomUUID().toString().replace("-", "").uppercase(), true, false, 1,
            TripUpdate.Flag.UPLOAD.ordinal, "", false, true, null, 0, 0, null, 0, "{}")
        BrTripRepository(context).storePhoto(photo, TRIP).get()
        return photos().first { it.syncId == photo.syncId }
    }

    /** The trip's photos as the stand-in lists them to the signed-in account. */
    fun serverPhotos(): List<TripUpdate> {
        var list: List<TripUpdate>? = null
        BrApiHelper(context).getTripPhotos(TRIP) { list = it }
        idleUntil("tripupdate/list") { list != null }
        return list!!
    }
}
