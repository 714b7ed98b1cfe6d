/*
 * Drives the photo detail screen opened from the album of a cruise under way, against a backend
 * that the StandIn rule starts for each test. Each test first queues one JPEG with a caption, runs
 * the photo sync so the photo reaches the server, taps the first album cell and takes the screen
 * that tap opened. From there the photo is edited, deleted, or opened full screen and on the map.
 * The tests then check the local repository rows, the server's list after another sync, and the
 * next started activity.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.widget.TextView
import com.dalsarel.triptraka.PhotoSteps.click
import com.dalsarel.triptraka.PhotoSteps.idleUntil
import com.dalsarel.triptraka.activities.BrMyPhotoPage
import com.dalsarel.triptraka.activities.PhotoMapPage
import com.dalsarel.triptraka.activities.ViewImagePage
import com.dalsarel.triptraka.models.TripUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One photo of the album, viewed, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class MyPhotoTest {
    /**
     * Starts the backend on a free port before each test and points the app at it through the
     * triptraka.baseUrl system property, which is cleared afterwards; the uploads and server
     * listings below go there.
     */
    @get:Rule val standIn = PhotoSteps.StandIn()

    /** An uploaded photo, opened from the album grid. */
    private fun openUploadedPhoto(): BrMyPhotoPage {
        val home = PhotoSteps.startSignedInOnCruise()
        PhotoSteps.queuePhoto(PhotoSteps.jpeg("IMG_0005.jpg"), "Fjord at dawn")
        // Queuing only stores the photo locally. This sync is what uploads it, so album cell 0
        // holds a photo the server already has.
        PhotoSteps.runPhotoSync()
        val album = PhotoSteps.openAlbum(home).get()
        PhotoSteps.tapCell(PhotoSteps.grid(album), 0)
        // Builds and sets up whichever activity the cell tap started, waiting up to 10 seconds for
        // that start.
        return PhotoSteps.open()
    }

    @Test
    fun anEditedCaptionAndVisibilityReachTheServerWithTheNextSync() {
        val page = openUploadedPhoto()
        assertEquals("Fjord at dawn", page.etCaption.text.toString())
        page.etCaption.setText("Fjord at dusk")
        click(page, R.id.btn_display_online_album)
        // The assertions after the next sync expect both visible and allowCompanyMarketing to be
        // false on the server after these two taps.
        click(page, R.id.chk_share_with_ama)
        click(page, R.id.btn_toolbar_action)

        // Saving is checked before any sync: the page closes with RESULT_OK and the local row is
        // flagged EDIT.
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val edited = PhotoSteps.photos().single()
        assertEquals(TripUpdate.Flag.EDIT.ordinal, edited.flag)
        // Only this second sync sends the edit, and afterwards the row's status is DONE.
        PhotoSteps.runPhotoSync()
        val onServer = PhotoSteps.serverPhotos().single()
        assertEquals("Fjord at dusk", onServer.message)
        assertEquals(false, onServer.visible)
        assertEquals(false, onServer.allowCompanyMarketing)
        assertEquals(TripUpdate.SyncStatus.DONE.ordinal, PhotoSteps.photos().single().syncStatus)
    }

    @Test
    fun aDeletedPhotoLeavesTheServerThenTheAlbum() {
        val page = openUploadedPhoto()
        click(page, R.id.btn_delete)
        // dialogTexts lists the shown TextViews in view order, so this checks the message and both
        // button labels together.
        assertEquals(listOf(page.getString(R.string.myphoto_dialog_delete_message), "Cancel", "Delete"), PhotoSteps.dialogTexts())
        PhotoSteps.dialog().findViewById<TextView>(R.id.btn_confirm).performClick()

        assertTrue(page.isFinishing)
        assertEquals(TripUpdate.Flag.DELETE.ordinal, PhotoSteps.photos().single().flag)
        PhotoSteps.runPhotoSync()
        assertTrue(PhotoSteps.serverPhotos().isEmpty())
        idleUntil("the local photo gone") { PhotoSteps.photos().isEmpty() }
    }

    @Test
    fun thePhotoOpensFullScreenAndOnTheMap() {
        val page = openUploadedPhoto()
        click(page, R.id.img_photo)
        val full = PhotoSteps.open<ViewImagePage>()
        // The viewer binds asynchronously; its counter reads "1 / 1" once the single photo is
        // shown.
        idleUntil("the photo in the viewer") { full.findViewById<TextView>(R.id.txt_page_count).text == "1 / 1" }

        click(page, R.id.btn_photo_map)
        // The map screen is not built. Its start intent is taken from the application's shadow,
        // and its "tripupdate" extra must carry the photo with its unedited caption.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PhotoMapPage::class.java.name, started.component!!.className)
        assertEquals("Fjord at dawn", started.getParcelableExtra<TripUpdate>("tripupdate")!!.message)
    }
}
