package com.dalsarel.triptraka

import android.app.Activity
import android.widget.TextView
import com.dalsarel.triptraka.Issue11.click
import com.dalsarel.triptraka.Issue11.idleUntil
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

/** J29: one photo of the album, viewed, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue11MyPhotoTest {
    @get:Rule val standIn = Issue11.StandIn()

    /** An uploaded photo, opened from the album grid. */
    private fun openUploadedPhoto(): BrMyPhotoPage {
        val home = Issue11.startSignedInOnCruise()
        Issue11.queuePhoto(Issue11.jpeg("IMG_0005.jpg"), "Fjord at dawn")
        Issue11.runPhotoSync()
        val album = Issue11.openAlbum(home).get()
        Issue11.tapCell(Issue11.grid(album), 0)
        return Issue11.open()
    }

    @Test
    fun anEditedCaptionAndVisibilityReachTheServerWithTheNextSync() {
        val page = openUploadedPhoto()
        assertEquals("Fjord at dawn", page.etCaption.text.toString())
        page.etCaption.setText("Fjord at dusk")
        click(page, R.id.btn_display_online_album)
        click(page, R.id.chk_share_with_ama)
        click(page, R.id.btn_toolbar_action)

        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val edited = Issue11.photos().single()
        assertEquals(TripUpdate.Flag.EDIT.ordinal, edited.flag)
        Issue11.runPhotoSync()
        val onServer = Issue11.serverPhotos().single()
        assertEquals("Fjord at dusk", onServer.message)
        assertEquals(false, onServer.visible)
        assertEquals(false, onServer.allowCompanyMarketing)
        assertEquals(TripUpdate.SyncStatus.DONE.ordinal, Issue11.photos().single().syncStatus)
    }

    @Test
    fun aDeletedPhotoLeavesTheServerThenTheAlbum() {
        val page = openUploadedPhoto()
        click(page, R.id.btn_delete)
        assertEquals(listOf(page.getString(R.string.myphoto_dialog_delete_message), "Cancel", "Delete"), Issue11.dialogTexts())
        Issue11.dialog().findViewById<TextView>(R.id.btn_confirm).performClick()

        assertTrue(page.isFinishing)
        assertEquals(TripUpdate.Flag.DELETE.ordinal, Issue11.photos().single().flag)
        Issue11.runPhotoSync()
        assertTrue(Issue11.serverPhotos().isEmpty())
        idleUntil("the local photo gone") { Issue11.photos().isEmpty() }
    }

    @Test
    fun thePhotoOpensFullScreenAndOnTheMap() {
        val page = openUploadedPhoto()
        click(page, R.id.img_photo)
        val full = Issue11.open<ViewImagePage>()
        idleUntil("the photo in the viewer") { full.findViewById<TextView>(R.id.txt_page_count).text == "1 / 1" }

        click(page, R.id.btn_photo_map)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PhotoMapPage::class.java.name, started.component!!.className)
        assertEquals("Fjord at dawn", started.getParcelableExtra<TripUpdate>("tripupdate")!!.message)
    }
}
