package com.dalsarel.triptraka

import com.dalsarel.triptraka.PhotoSteps.idleUntil
import com.dalsarel.triptraka.activities.BrMyPhotoPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cruise photo album. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class AlbumTest {
    @get:Rule val standIn = PhotoSteps.StandIn()

    @Test
    fun albumShowsTheCruisePhotosFromTheServerAndOpensOne() {
        val id = PhotoSteps.fellowPostsPhoto(standIn.server, "Northern lights over Tromso")
        val home = PhotoSteps.startSignedInOnCruise()

        val album = PhotoSteps.openAlbum(home).get()
        val grid = PhotoSteps.grid(album)
        // tapCell needs a bound view holder at position 0, so this waits for one.
        idleUntil("the album grid") { grid.findViewHolderForAdapterPosition(0) != null }

        // The only local photo id is the one posted, so the album stored exactly that photo.
        assertEquals(listOf(id), PhotoSteps.photos().map { it.id })
        assertTrue(album.findViewById<android.view.View>(R.id.btn_send_epostcard).isEnabled)
        PhotoSteps.tapCell(grid, 0)
        val photoPage = PhotoSteps.open<BrMyPhotoPage>()
        assertEquals("Northern lights over Tromso", photoPage.etCaption.text.toString())
    }
}
