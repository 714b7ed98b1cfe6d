/*
 * Drives the ePostcard flow end to end under Robolectric. A photo is queued and synced so the
 * album lists it, and one gallery cell is picked. The recipients page is then narrowed to one
 * address, and the postcard is saved and sent by a second sync. The order matters: the first sync
 * must run before the album can show the photo, and the local record is checked as edited before
 * the second sync makes the server's copy carry the caption and the chosen recipient's id.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.widget.TextView
import com.dalsarel.triptraka.PhotoSteps.click
import com.dalsarel.triptraka.PhotoSteps.idleUntil
import com.dalsarel.triptraka.activities.BrAddPhotoPage
import com.dalsarel.triptraka.activities.SelectRecipientPage
import com.dalsarel.triptraka.activities.TripUpdateGalleryPage
import com.dalsarel.triptraka.models.TripUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An ePostcard sent from a photo of the album. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class PostcardTest {
    @get:Rule val standIn = PhotoSteps.StandIn()

    @Test
    fun anAlbumPhotoGoesAsPostcardToTheChosenRecipientWithTheNextSync() {
        val home = PhotoSteps.startSignedInOnCruise()
        // Maps each address to the id addRecipient returns, so the final assertion can look up the
        // id of whichever address the list shows in row 1.
        val ids = listOf("grandma@example.org", "uncle@example.org").associateWith { PhotoSteps.addRecipient(standIn.server, it) }
        PhotoSteps.queuePhoto(PhotoSteps.jpeg("IMG_0007.jpg"), "Fjord at dawn")
        PhotoSteps.runPhotoSync()
        val album = PhotoSteps.openAlbum(home).get()
        idleUntil("the album grid") { PhotoSteps.grid(album).findViewHolderForAdapterPosition(0) != null }

        click(album, R.id.btn_send_epostcard)
        val gallery = PhotoSteps.open<TripUpdateGalleryPage>()
        PhotoSteps.tapCell(PhotoSteps.grid(gallery), 0)
        assertEquals("1 / 5 Selected", gallery.findViewById<TextView>(R.id.txt_select_items).text.toString())
        click(gallery, R.id.btn_next)
        val page = PhotoSteps.open<BrAddPhotoPage>()
        // Every known recipient is chosen at first.
        idleUntil("the recipients") { page.txtEmailRecipientsCount.text.endsWith("(2/2)") }
        assertEquals("Fjord at dawn", page.etCaption.text.toString())

        // The recipients' page needs at least one ticked before it hands them back.
        click(page, R.id.btn_select_email)
        // The recipients page is started for a result, and its request intent is kept so the
        // result can be handed back to the page by hand with receiveResult once the selection
        // closes.
        val request = shadowOf(page).nextStartedActivityForResult.intent
        val select = PhotoSteps.screen<SelectRecipientPage>(request)
        val recipients = PhotoSteps.grid(select.get())
        idleUntil("the recipient list") { recipients.findViewHolderForAdapterPosition(1) != null }
        // After the toolbar action, selecting brings the at-least-one dialog, so nothing is ticked
        // at that point.
        click(select.get(), R.id.btn_toolbar_action)
        click(select.get(), R.id.btn_select_recipients)
        assertEquals(listOf("Please select at least 1 email recipient.", "OK"), PhotoSteps.dialogTexts().filter { it.isNotEmpty() })
        PhotoSteps.dialog().dismiss()
        // The address in row 1 is read before tapping it, so the check on the sent photo does not
        // depend on the list's order.
        val chosen = PhotoSteps.cellTexts(recipients, 1).first { it.contains("@") }
        PhotoSteps.tapCell(recipients, 1, R.id.layout_parent_email)
        click(select.get(), R.id.btn_select_recipients)
        assertTrue(select.get().isFinishing)
        shadowOf(page).receiveResult(request, shadowOf(select.get()).resultCode, shadowOf(select.get()).resultIntent)
        idleUntil("the chosen recipient") { page.txtEmailRecipientsCount.text.endsWith("(1/2)") }

        page.etCaption.setText("Greetings from the fjords")
        click(page, R.id.btn_add_photo)
        assertTrue(PhotoSteps.dialogTexts().contains(page.getString(R.string.addphoto_dialog_epostcardsent_message)))
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // Saving marks the one local photo with the EDIT flag rather than adding another; single()
        // fails if there is any second record.
        assertEquals(TripUpdate.Flag.EDIT.ordinal, PhotoSteps.photos().single().flag)

        PhotoSteps.runPhotoSync()
        val sent = PhotoSteps.serverPhotos().single()
        assertEquals("Greetings from the fjords", sent.message)
        assertEquals(ids[chosen], sent.emails)
        assertEquals("3", sent.platforms)
    }
}
