package com.dalsarel.triptraka

import android.widget.TextView
import com.dalsarel.triptraka.Issue11.click
import com.dalsarel.triptraka.Issue11.idleUntil
import com.dalsarel.triptraka.activities.BrAddPhotoMultiplePage
import com.dalsarel.triptraka.activities.TripUpdateGalleryPage
import com.dalsarel.triptraka.collage.CreateCollagePage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J28: a collage of album photos, sent as an ePostcard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue11CollageTest {
    @get:Rule val standIn = Issue11.StandIn()

    @Test
    fun twoAlbumPhotosMakeACollageThatIsQueuedAndUploadedAsPostcard() {
        val home = Issue11.startSignedInOnCruise()
        val grandma = Issue11.addRecipient(standIn.server, "grandma@example.org")
        Issue11.queuePhoto(Issue11.jpeg("IMG_0008.jpg"), "Fjord at dawn")
        Issue11.queuePhoto(Issue11.jpeg("IMG_0009.jpg", 900, 1200), "Harbour at night")
        Issue11.runPhotoSync()
        val album = Issue11.openAlbum(home).get()
        idleUntil("the album grid") { Issue11.grid(album).findViewHolderForAdapterPosition(1) != null }

        click(album, R.id.btn_send_epostcard)
        val gallery = Issue11.open<TripUpdateGalleryPage>()
        Issue11.tapCell(Issue11.grid(gallery), 0)
        Issue11.tapCell(Issue11.grid(gallery), 1)
        assertEquals("2 / 5 Selected", gallery.findViewById<TextView>(R.id.txt_select_items).text.toString())
        click(gallery, R.id.btn_create_collage)
        val collage = Issue11.open<CreateCollagePage>()
        idleUntil("the collage's pictures") { collage.landscapeFragmemt!!.isLoaded }
        click(collage, R.id.txt_done)
        val share = Issue11.open<BrAddPhotoMultiplePage>()
        idleUntil("the recipients") { share.txtEmailRecipientsCount.text.endsWith("(1/1)") }
        share.etCaption.setText("Two views of the fjords")
        click(share, R.id.btn_add_photo)

        idleUntil("the collage queued") { Issue11.photos().any { it.isCollage == true } }
        val queued = Issue11.photos().single { it.isCollage == true }
        assertEquals("Two views of the fjords", queued.message)
        assertEquals(grandma, queued.emails)
        Issue11.runPhotoSync()
        val sent = Issue11.serverPhotos().single { it.isCollage == true }
        assertEquals("Two views of the fjords", sent.message)
        assertEquals(grandma, sent.emails)
        assertEquals("3", sent.platforms)
    }
}
