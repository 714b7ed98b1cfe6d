package com.dalsarel.triptraka

import com.dalsarel.triptraka.Issue11.idleUntil
import com.dalsarel.triptraka.activities.BrMyPhotoPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J26: the cruise photo album. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class Issue11AlbumTest {
    @get:Rule val standIn = Issue11.StandIn()

    @Test
    fun albumShowsTheCruisePhotosFromTheServerAndOpensOne() {
        val id = Issue11.fellowPostsPhoto(standIn.server, "Northern lights over Tromso")
        val home = Issue11.startSignedInOnCruise()

        val album = Issue11.openAlbum(home).get()
        val grid = Issue11.grid(album)
        idleUntil("the album grid") { grid.findViewHolderForAdapterPosition(0) != null }

        assertEquals(listOf(id), Issue11.photos().map { it.id })
        assertTrue(album.findViewById<android.view.View>(R.id.btn_send_epostcard).isEnabled)
        Issue11.tapCell(grid, 0)
        val photoPage = Issue11.open<BrMyPhotoPage>()
        assertEquals("Northern lights over Tromso", photoPage.etCaption.text.toString())
    }
}
