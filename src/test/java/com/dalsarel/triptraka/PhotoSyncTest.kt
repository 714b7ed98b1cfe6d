package com.dalsarel.triptraka

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dalsarel.triptraka.PhotoSteps.idleUntil
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.TripUpdate
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The photo sync (SyncTripUpdateService), as DataManager.checkSyncTask starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class PhotoSyncTest {
    @get:Rule val standIn = PhotoSteps.StandIn()

    @Test
    fun aQueuedPhotoIsUploadedInChunksWhileTheAlbumShowsItsProgress() {
        val album = PhotoSteps.openAlbum(PhotoSteps.startSignedInOnCruise()).get()
        PhotoSteps.queuePhoto(PhotoSteps.jpeg("IMG_0002.jpg", 2400, 2400, grain = true), "Fjord at dawn")
        album.albumFragment.setUI()
        val grid = PhotoSteps.grid(album)
        assertEquals(listOf("Waiting..."), PhotoSteps.cellTexts(grid, 0))

        PhotoSteps.runPhotoSync(maxRuns = 1)
        idleUntil("the progress broadcast") { PhotoSteps.cellTexts(grid, 0) == listOf("50% \nUploading") }
        PhotoSteps.runPhotoSync()

        val photo = PhotoSteps.photos().single()
        assertEquals(TripUpdate.SyncStatus.DONE.ordinal, photo.syncStatus)
        assertEquals("0,1", photo.chunkCurrentUploaded)
        val uploaded = PhotoSteps.serverPhotos().single()
        assertEquals(photo.id, uploaded.id)
        assertEquals("Fjord at dawn", uploaded.message)
        // The ship allows no hi-res images, so the 1600-pixel copy is what arrives, whole.
        assertArrayEquals(File(photo.lowResImage!!).readBytes(), PhotoSteps.download(uploaded.image!!))
        idleUntil("the album reloaded") { PhotoSteps.cellTexts(grid, 0).isEmpty() }
    }

    @Test
    fun aFullSizeGalleryPhotoIsUploadedFromAShipThatTakesThem() {
        // The operator puts the cruise on River Melody, which takes full-size photos.
        standIn.server.editSeed { seed -> seed.getAsJsonArray("Trips").map { it.asJsonObject }.first { it["Id"].asString == PhotoSteps.TRIP }.addProperty("GPSDeviceId", "S2") }
        val picture = PhotoSteps.jpeg("IMG_0005.jpg", 2400, 2400, grain = true)
        PhotoSteps.offerDevicePictures(picture)
        PhotoSteps.startSignedInOnCruise()
        PhotoSteps.queuePhoto(picture, "Full size", "content://media/external/images/media/1")
        // A read from the gallery takes a moment, so the sync may need the scheduled worker's next check.
        idleUntil("the photo sent") { PhotoSteps.runPhotoSync(); PhotoSteps.photos().single().syncStatus == TripUpdate.SyncStatus.DONE.ordinal }
        assertArrayEquals(picture.readBytes(), PhotoSteps.download(PhotoSteps.serverPhotos().single().image!!))
    }

    @Test
    fun aRefusedUploadIsTriedThreeTimesThenReportedAndShownFailed() {
        val album = PhotoSteps.openAlbum(PhotoSteps.startSignedInOnCruise()).get()
        // WorkManager outlives a test's app, so earlier feedback may be queued already.
        val feedback = { WorkManager.getInstance(album).getWorkInfosForUniqueWork("worker_feedback").get() }
        val earlier = feedback().map { it.id }
        // The cruise is removed from the account on another phone, so the server refuses the photo.
        PhotoSteps.api(standIn.server, "POST", "trip/${PhotoSteps.TRIP}/deregister", PhotoSteps.token)
        PhotoSteps.queuePhoto(PhotoSteps.jpeg("IMG_0003.jpg"), "Harbour lights")

        // A refused start is tried again at the next check of the scheduled worker (each minute).
        repeat(3) { assertEquals(1, PhotoSteps.runPhotoSync()) }
        assertEquals(0, PhotoSteps.runPhotoSync())

        val photo = PhotoSteps.photos().single()
        assertEquals(TripUpdate.SyncStatus.NOT_STARTED.ordinal, photo.syncStatus)
        assertEquals(3, photo.uploadTryCount)
        assertTrue(PhotoSteps.serverPhotos().isEmpty())
        val reported = feedback().filter { it.id !in earlier }
        assertEquals(1, reported.size)
        assertTrue(reported.single().state in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED))
        album.albumFragment.setUI()
        val grid = PhotoSteps.grid(album)
        assertEquals(listOf(album.getString(R.string.cruisealbum_dialoglog_failed_title)), PhotoSteps.cellTexts(grid, 0))

        // With the cruise back on the account, "try again" in the failed photo's dialog sends it.
        PhotoSteps.tapCell(grid, 0)
        assertTrue(PhotoSteps.dialogTexts().containsAll(listOf(album.getString(R.string.cruisealbum_dialoglog_failed_title),
            album.getString(R.string.button_tryagain), album.getString(R.string.button_sendfeedback))))
        PhotoSteps.api(standIn.server, "POST", "trip/${PhotoSteps.TRIP}/register", PhotoSteps.token)
        PhotoSteps.dialog().findViewById<android.view.View>(R.id.btn_confirm).performClick()
        PhotoSteps.runPhotoSync()
        assertEquals(TripUpdate.SyncStatus.DONE.ordinal, PhotoSteps.photos().single().syncStatus)
        assertEquals("Harbour lights", PhotoSteps.serverPhotos().single().message)
    }

    @Test
    fun aPhotoDeletedOnTheServerLeavesTheAlbumAtTheNextCheck() {
        PhotoSteps.startSignedInOnCruise()
        PhotoSteps.queuePhoto(PhotoSteps.jpeg("IMG_0004.jpg"), "Snow on deck")
        PhotoSteps.runPhotoSync()
        val id = PhotoSteps.photos().single().id!!
        PhotoSteps.api(standIn.server, "DELETE", "tripupdate/$id/delete", PhotoSteps.token)

        // The deleted-photo check runs at most every 30 minutes.
        PhotoSteps.runPhotoSync()
        assertEquals(listOf(id), PhotoSteps.photos().map { it.id })
        Preferences(PhotoSteps.context).lastTripupdateDeletedCalled =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 31 * 60000))
        PhotoSteps.runPhotoSync()
        idleUntil("the deleted photo gone") { PhotoSteps.photos().isEmpty() }
    }
}
