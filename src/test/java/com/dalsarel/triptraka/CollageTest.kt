/*
 * Builds a collage from two album photos and sends it as an ePostcard. Two photos are queued and
 * synced first, then the album's ePostcard button opens the gallery, where two cells are picked.
 * The collage page makes the collage, and the share page queues it with a caption. A second sync
 * must then put the collage on the server with the same caption and recipient.
 */
package com.dalsarel.triptraka

import android.widget.TextView
import com.dalsarel.triptraka.PhotoSteps.click
import com.dalsarel.triptraka.PhotoSteps.idleUntil
import com.dalsarel.triptraka.activities.BrAddPhotoMultiplePage
import com.dalsarel.triptraka.activities.TripUpdateGalleryPage
import com.dalsarel.triptraka.collage.CreateCollagePage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A collage of album photos, sent as an ePostcard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class CollageTest {
    @get:Rule val standIn = PhotoSteps.StandIn()

    @Test
    fun twoAlbumPhotosMakeACollageThatIsQueuedAndUploadedAsPostcard() {
        val home = PhotoSteps.startSignedInOnCruise()
        // The recipient is added on the server before sharing, so the share page later counts it
        // as 1 of 1.
        val grandma = PhotoSteps.addRecipient(standIn.server, "grandma@example.org")
        PhotoSteps.queuePhoto(PhotoSteps.jpeg("IMG_0008.jpg"), "Fjord at dawn")
        PhotoSteps.queuePhoto(PhotoSteps.jpeg("IMG_0009.jpg", 900, 1200), "Harbour at night")
        PhotoSteps.runPhotoSync()
        val album = PhotoSteps.openAlbum(home).get()
        // Waits for the second cell to be bound, since both photos are tapped in the gallery.
        idleUntil("the album grid") { PhotoSteps.grid(album).findViewHolderForAdapterPosition(1) != null }

        click(album, R.id.btn_send_epostcard)
        val gallery = PhotoSteps.open<TripUpdateGalleryPage>()
        PhotoSteps.tapCell(PhotoSteps.grid(gallery), 0)
        PhotoSteps.tapCell(PhotoSteps.grid(gallery), 1)
        // The counter text must reflect both taps.
        assertEquals("2 / 5 Selected", gallery.findViewById<TextView>(R.id.txt_select_items).text.toString())
        click(gallery, R.id.btn_create_collage)
        val collage = PhotoSteps.open<CreateCollagePage>()
        // Done is pressed only once the collage fragment reports its pictures loaded.
        idleUntil("the collage's pictures") { collage.landscapeFragmemt!!.isLoaded }
        click(collage, R.id.txt_done)
        val share = PhotoSteps.open<BrAddPhotoMultiplePage>()
        // Waits until the share page has loaded the single recipient.
        idleUntil("the recipients") { share.txtEmailRecipientsCount.text.endsWith("(1/1)") }
        share.etCaption.setText("Two views of the fjords")
        click(share, R.id.btn_add_photo)

        idleUntil("the collage queued") { PhotoSteps.photos().any { it.isCollage == true } }
        val queued = PhotoSteps.photos().single { it.isCollage == true }
        assertEquals("Two views of the fjords", queued.message)
        // The queued collage's emails must equal exactly what addRecipient returned.
        assertEquals(grandma, queued.emails)
        // A second sync sends the queued collage; the server copy is then picked out by its
        // collage flag.
        PhotoSteps.runPhotoSync()
        val sent = PhotoSteps.serverPhotos().single { it.isCollage == true }
        assertEquals("Two views of the fjords", sent.message)
        assertEquals(grandma, sent.emails)
        assertEquals("3", sent.platforms)
    }
}
