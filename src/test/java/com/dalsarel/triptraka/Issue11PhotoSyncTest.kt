package com.dalsarel.triptraka

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dalsarel.triptraka.Issue11.idleUntil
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

/** B04: the photo sync (SyncTripUpdateService), as DataManager.checkSyncTask starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue11PhotoSyncTest {
    @get:Rule val standIn = Issue11.StandIn()

    @Test
    fun aQueuedPhotoIsUploadedInChunksWhileTheAlbumShowsItsProgress() {
        val album = Issue11.openAlbum(Issue11.startSignedInOnCruise()).get()
        Issue11.queuePhoto(Issue11.jpeg("IMG_0002.jpg", 2400, 2400, grain = true), "Fjord at dawn")
        album.albumFragment.setUI()
        val grid = Issue11.grid(album)
        assertEquals(listOf("Waiting..."), Issue11.cellTexts(grid, 0))

        Issue11.runPhotoSync(maxRuns = 1)
        idleUntil("the progress broadcast") { Issue11.cellTexts(grid, 0) == listOf("50% \nUploading") }
        Issue11.runPhotoSync()

        val photo = Issue11.photos().single()
        assertEquals(TripUpdate.SyncStatus.DONE.ordinal, photo.syncStatus)
        assertEquals("0,1", photo.chunkCurrentUploaded)
        val uploaded = Issue11.serverPhotos().single()
        assertEquals(photo.id, uploaded.id)
        assertEquals("Fjord at dawn", uploaded.message)
        // The ship allows no hi-res images, so the 1600-pixel copy is what arrives, whole.
        assertArrayEquals(File(photo.lowResImage!!).readBytes(), Issue11.download(uploaded.image!!))
        idleUntil("the album reloaded") { Issue11.cellTexts(grid, 0).isEmpty() }
    }

    @Test
    fun aFullSizeGalleryPhotoIsUploadedFromAShipThatTakesThem() {
        // The operator puts the cruise on River Melody, which takes full-size photos.
        standIn.server.editSeed { seed -> seed.getAsJsonArray("Trips").map { it.asJsonObject }.first { it["Id"].asString == Issue11.TRIP }.addProperty("GPSDeviceId", "S2") }
        val picture = Issue11.jpeg("IMG_0005.jpg", 2400, 2400, grain = true)
        Issue11.offerDevicePictures(picture)
        Issue11.startSignedInOnCruise()
        Issue11.queuePhoto(picture, "Full size", "content://media/external/images/media/1")
        // A read from the gallery takes a moment, so the sync may need the scheduled worker's next check.
        idleUntil("the photo sent") { Issue11.runPhotoSync(); Issue11.photos().single().syncStatus == TripUpdate.SyncStatus.DONE.ordinal }
        assertArrayEquals(picture.readBytes(), Issue11.download(Issue11.serverPhotos().single().image!!))
    }

    @Test
    fun aRefusedUploadIsTriedThreeTimesThenReportedAndShownFailed() {
        val album = Issue11.openAlbum(Issue11.startSignedInOnCruise()).get()
        // WorkManager outlives a test's app, so earlier feedback may be queued already.
        val feedback = { WorkManager.getInstance(album).getWorkInfosForUniqueWork("worker_feedback").get() }
        val earlier = feedback().map { it.id }
        // The cruise is removed from the account on another phone, so the server refuses the photo.
        Issue11.api(standIn.server, "POST", "trip/${Issue11.TRIP}/deregister", Issue11.token)
        Issue11.queuePhoto(Issue11.jpeg("IMG_0003.jpg"), "Harbour lights")

        // A refused start is tried again at the next check of the scheduled worker (each minute).
        repeat(3) { assertEquals(1, Issue11.runPhotoSync()) }
        assertEquals(0, Issue11.runPhotoSync())

        val photo = Issue11.photos().single()
        assertEquals(TripUpdate.SyncStatus.NOT_STARTED.ordinal, photo.syncStatus)
        assertEquals(3, photo.uploadTryCount)
        assertTrue(Issue11.serverPhotos().isEmpty())
        val reported = feedback().filter { it.id !in earlier }
        assertEquals(1, reported.size)
        assertTrue(reported.single().state in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED))
        album.albumFragment.setUI()
        val grid = Issue11.grid(album)
        assertEquals(listOf(album.getString(R.string.cruisealbum_dialoglog_failed_title)), Issue11.cellTexts(grid, 0))

        // With the cruise back on the account, "try again" in the failed photo's dialog sends it.
        Issue11.tapCell(grid, 0)
        assertTrue(Issue11.dialogTexts().containsAll(listOf(album.getString(R.string.cruisealbum_dialoglog_failed_title),
            album.getString(R.string.button_tryagain), album.getString(R.string.button_sendfeedback))))
        Issue11.api(standIn.server, "POST", "trip/${Issue11.TRIP}/register", Issue11.token)
        Issue11.dialog().findViewById<android.view.View>(R.id.btn_confirm).performClick()
        Issue11.runPhotoSync()
        assertEquals(TripUpdate.SyncStatus.DONE.ordinal, Issue11.photos().single().syncStatus)
        assertEquals("Harbour lights", Issue11.serverPhotos().single().message)
    }

    @Test
    fun aPhotoDeletedOnTheServerLeavesTheAlbumAtTheNextCheck() {
        Issue11.startSignedInOnCruise()
        Issue11.queuePhoto(Issue11.jpeg("IMG_0004.jpg"), "Snow on deck")
        Issue11.runPhotoSync()
        val id = Issue11.photos().single().id!!
        Issue11.api(standIn.server, "DELETE", "tripupdate/$id/delete", Issue11.token)

        // The deleted-photo check runs at most every 30 minutes.
        Issue11.runPhotoSync()
        assertEquals(listOf(id), Issue11.photos().map { it.id })
        Preferences(Issue11.context).lastTripupdateDeletedCalled =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 31 * 60000))
        Issue11.runPhotoSync()
        idleUntil("the deleted photo gone") { Issue11.photos().isEmpty() }
    }
}
