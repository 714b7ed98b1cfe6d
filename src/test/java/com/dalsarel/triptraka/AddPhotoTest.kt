/*
 * Drives the add-photo flow under Robolectric: from the album into the in-app gallery, then to the
 * single- or multi-photo page, the cropper and the company-sharing sheet. It checks the queued
 * TripUpdate rows, the preferences and, after a sync, the server's copy. Every test starts in
 * pickPictures, which offers device pictures, grants media read permission, opens the album,
 * enters the gallery's one folder and ticks each picture. pickOnePicture then adds the
 * single-photo page and keeps its ActivityController in screen, so a test can recreate the page.
 * Tests poll with idleUntil for the pages' background work rather than assuming a click finished
 * it.
 */
package com.dalsarel.triptraka

import android.Manifest
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.dalsarel.triptraka.PhotoSteps.click
import com.dalsarel.triptraka.PhotoSteps.idleUntil
import com.dalsarel.triptraka.activities.BrAddPhotoMultiplePage
import com.dalsarel.triptraka.activities.BrAddPhotoPage
import com.dalsarel.triptraka.activities.CropImagePage
import com.dalsarel.triptraka.activities.CustomGalleryPage
import com.dalsarel.triptraka.collage.CreateCollagePage
import com.dalsarel.triptraka.fragments.ShareMarketingFragment
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.models.TripUpdate
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Adding photos from the phone's gallery to the album. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class AddPhotoTest {
    @get:Rule val standIn = PhotoSteps.StandIn()

    /** Album, "add photo", then the gallery's album with the phone's pictures, each ticked. */
    private fun pickPictures(vararg files: File): CustomGalleryPage {
        PhotoSteps.offerDevicePictures(*files)
        // Read permission is granted before the album opens, so the gallery can list the offered
        // pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val album = PhotoSteps.openAlbum(PhotoSteps.startSignedInOnCruise())
        click(album.get(), R.id.btn_add_photo)
        val gallery = PhotoSteps.open<CustomGalleryPage>()
        val grid = PhotoSteps.grid(gallery)
        // The gallery first lists folders; exactly one cell means all offered pictures sit in one
        // folder.
        idleUntil("the gallery's albums") { grid.adapter!!.itemCount == 1 }
        PhotoSteps.tapCell(grid, 0)
        // With one file the folder list already has one cell, so the count alone cannot show the
        // switch; view type 2 on the first cell is also required.
        idleUntil("the album's pictures") { grid.adapter!!.itemCount == files.size && grid.adapter!!.getItemViewType(0) == 2 }
        // Ticks every picture by index, in the order the files were passed.
        files.indices.forEach { PhotoSteps.tapCell(grid, it) }
        return gallery
    }

    /**
     * Set only by pickOnePicture; the recreate test needs the controller, not just the activity.
     */
    private lateinit var screen: ActivityController<BrAddPhotoPage>

    /** One picture picked, then the add-photo page for it. */
    private fun pickOnePicture(): BrAddPhotoPage {
        val gallery = pickPictures(PhotoSteps.jpeg("IMG_0001.jpg"))
        click(gallery, R.id.btn_add_photo)
        screen = PhotoSteps.screen()
        val page = screen.get()
        // The postcard box is ticked once the account is known to be verified.
        idleUntil("the account status") { page.findViewById<CheckBox>(R.id.chk_postcard).isChecked }
        return page
    }

    @Test
    fun aPictureFromTheGalleryIsQueuedWithItsCaptionAndExif() {
        val page = pickOnePicture()
        page.etCaption.setText("Aurora from the deck")
        // Unticks the postcard box, so the photo is queued without the caption and recipient
        // checks that the postcard test runs into.
        click(page, R.id.chk_postcard)
        click(page, R.id.btn_add_photo)
        // Waits for both the queued row and the page finishing, so the reads below see the
        // completed add.
        idleUntil("the photo queued") { PhotoSteps.photos().isNotEmpty() && page.isFinishing }

        val photo = PhotoSteps.photos().single()
        assertEquals("Aurora from the deck", photo.message)
        assertEquals("content://media/external/images/media/1", photo.localImage)
        assertEquals(TripUpdate.Flag.UPLOAD.ordinal, photo.flag)
        assertEquals(TripUpdate.SyncStatus.NOT_STARTED.ordinal, photo.syncStatus)
        // Place values are compared within 0.001 degrees; the second test's gps = false picture
        // gets 0.0, so these come from the picture.
        assertEquals(69.6492, photo.latitude!!, 0.001)
        assertEquals(18.9553, photo.longitude!!, 0.001)
        assertEquals("2026-12-14 21:30:00", photo.imageTimestamp)
        assertTrue(photo.imageExif, photo.imageExif!!.contains("GPSLatitude"))
        // Queuing one photo brings the rating preference's upload count to 1.
        assertEquals(1, Preferences(page).ratingPreference!!.photoUploadCount)
    }

    @Test
    fun severalPicturesAreQueuedWithOneCaptionEachAtItsPlaceThenACollageOfThemIsOffered() {
        // The second picture is made with gps = false, which the place checks below depend on.
        val gallery = pickPictures(PhotoSteps.jpeg("IMG_0011.jpg"), PhotoSteps.jpeg("IMG_0012.jpg", 900, 1200, gps = false))
        click(gallery, R.id.btn_add_photo)
        val page = PhotoSteps.open<BrAddPhotoMultiplePage>()
        // Waits for the account status; the collage offer at the end depends on it.
        idleUntil("the account status") { page.accountStatus != null }
        page.etCaption.setText("Harbour walk")
        click(page, R.id.btn_add_photo)
        idleUntil("both queued") { PhotoSteps.photos().size == 2 }

        val photos = PhotoSteps.photos()
        assertEquals(listOf("Harbour walk", "Harbour walk"), photos.map { it.message })
        assertEquals(setOf("content://media/external/images/media/1", "content://media/external/images/media/2"),
            photos.map { it.localImage }.toSet())
        // Company sharing is on for both photos without any sheet, unlike the cropped test, where
        // that box is unticked first.
        assertTrue(photos.all { it.flag == TripUpdate.Flag.UPLOAD.ordinal && it.allowCompanyMarketing == true })
        // Each keeps its own place: the second has none, nor has the phone here.
        val (first, second) = photos.sortedBy { it.localImage }
        assertEquals(69.6492, first.latitude!!, 0.001)
        assertEquals(0.0 to 0.0, second.latitude to second.longitude)
        // The account is verified, so a collage of the pictures is offered.
        PhotoSteps.dialog().findViewById<View>(R.id.btn_confirm).performClick()
        // The collage page is started with an intent that must carry both picked pictures under
        // "pictures".
        val collage = AppStart.nextStarted(10000)
        assertEquals(CreateCollagePage::class.java.name, collage.component!!.className)
        assertEquals(2, collage.getParcelableArrayListExtra<GalleryPicture>("pictures")!!.size)
    }

    @Test
    fun aPostcardNeedsACaptionAndRecipients() {
        val page = pickOnePicture()
        // The postcard box is still ticked and the caption is empty, so the caption check is the
        // first to stop the add.
        click(page, R.id.btn_add_photo)
        assertEquals(listOf("Caption Required", page.getString(R.string.addphoto_dialog_emptycaption_message), "OK"),
            PhotoSteps.dialogTexts())
        PhotoSteps.dialog().dismiss()

        page.findViewById<EditText>(R.id.et_caption).setText("Aurora")
        click(page, R.id.btn_add_photo)
        // With a caption present, the recipient check comes next; this setup has no recipients, so
        // that dialog appears.
        assertEquals(listOf("No emails found", "Please select email recipients", "OK"), PhotoSteps.dialogTexts())
        // Neither failed check queues a photo.
        assertTrue(PhotoSteps.photos().isEmpty())
    }

    @Test
    fun withChunkingOffThePhotoIsUploadedWholeWithTheCompanySharing() {
        val page = pickOnePicture()
        // Turned off before the add, so the sync below takes the whole-file upload path.
        Preferences(page).chunkEnable = false
        page.etCaption.setText("Northern lights")
        click(page, R.id.chk_postcard)
        click(page, R.id.btn_add_photo)
        idleUntil("the photo queued") { PhotoSteps.photos().isNotEmpty() }
        // After the sync the local row must be DONE and the server must hold one photo with the
        // same id.
        PhotoSteps.runPhotoSync()

        val photo = PhotoSteps.photos().single()
        assertEquals(TripUpdate.SyncStatus.DONE.ordinal, photo.syncStatus)
        val uploaded = PhotoSteps.serverPhotos().single()
        assertEquals(photo.id, uploaded.id)
        assertEquals("Northern lights", uploaded.message)
        assertEquals(true, uploaded.allowCompanyMarketing)
        // The server's bytes must equal the local low-resolution file, so that file is what is
        // sent whole.
        assertArrayEquals(File(photo.lowResImage!!).readBytes(), PhotoSteps.download(uploaded.image!!))
    }

    @Test
    fun aCroppedPictureIsQueuedWithTheSharingTheSheetAnswers() {
        val page = pickOnePicture()
        click(page, R.id.img_photo)
        // The photo tap starts the cropper; its intent is kept to route the crop result back to
        // the page.
        val request = AppStart.nextStarted(10000)
        val crop = PhotoSteps.screen<CropImagePage>(request).get()
        // Rotate and done act on the laid-out picture, so this waits for its rectangle to be
        // non-empty.
        idleUntil("the picture in the cropper") { !crop.cropImageView.wholeImageRect.isEmpty }
        click(crop, R.id.img_rotate_right)
        click(crop, R.id.txt_done)
        idleUntil("the crop") { crop.isFinishing }
        // The cropped file's path is read from the cropper's result, to compare with the queued
        // photo later.
        val cropped = shadowOf(crop).resultIntent.getStringExtra("data_uri")!!
        // Delivers the cropper's result code and intent to the add-photo page as the system would.
        shadowOf(page).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        // Sharing with the company is unticked, so the sheet asks before the photo is queued.
        click(page, R.id.chk_share_with_ama)
        page.etCaption.setText("Aurora")
        click(page, R.id.chk_postcard)
        click(page, R.id.btn_add_photo)
        // The sheet is found by its tag; waiting for its view ensures its button exists before the
        // click.
        idleUntil("the sheet") { page.supportFragmentManager.findFragmentByTag(ShareMarketingFragment.TAG)?.view != null }
        page.supportFragmentManager.findFragmentByTag(ShareMarketingFragment.TAG)!!.requireView().findViewById<View>(R.id.btn_yes_this_time).performClick()
        idleUntil("the photo queued") { PhotoSteps.photos().isNotEmpty() }

        val photo = PhotoSteps.photos().single()
        assertEquals(cropped, photo.localImage)
        assertEquals(listOf(900, 1200), android.graphics.BitmapFactory.decodeFile(cropped).let { listOf(it.width, it.height) })
        // The crop keeps the picture's place and time.
        assertTrue(photo.imageExif, photo.imageExif!!.contains("GPSLatitude"))
        assertEquals(true, photo.allowCompanyMarketing)
        // The answer is also kept in preferences as the YES_THIS_TIME ordinal.
        assertEquals(TripUpdate.MarketingFlag.YES_THIS_TIME.ordinal, BrPreferences(page).marketingFlag)
    }

    @Test
    fun theSharingSheetStillAnswersAfterThePageIsRecreated() {
        val page = pickOnePicture()
        // Unticking company sharing is what makes the sheet appear when the photo is added.
        click(page, R.id.chk_share_with_ama)
        click(page, R.id.chk_postcard)
        click(page, R.id.btn_add_photo)
        idleUntil("the sheet") { page.supportFragmentManager.findFragmentByTag(ShareMarketingFragment.TAG)?.view != null }
        // Turned, the page and its sheet are re-created by the system.
        val again = screen.recreate().get()
        // The re-created page has its own fragment manager, and the sheet must be restored there
        // before its button is used.
        idleUntil("the sheet again") { again.supportFragmentManager.findFragmentByTag(ShareMarketingFragment.TAG)?.view != null }
        again.supportFragmentManager.findFragmentByTag(ShareMarketingFragment.TAG)!!.requireView().findViewById<View>(R.id.btn_yes_this_time).performClick()
        idleUntil("the photo queued") { PhotoSteps.photos().isNotEmpty() }
        // Exactly one photo is queued, and it carries the answer given through the restored sheet.
        assertEquals(true, PhotoSteps.photos().single().allowCompanyMarketing)
    }
}
