/*
 * Checks that the fixed resource number the web pages decode still names the video poster drawable
 * and yields a 64 by 36 bitmap, so a renumbered resource fails here.
 */
package com.dalsarel.triptraka

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BrWebView, BrLicensesWebView and TravelRequirementsPage decode their video poster by number. */
@RunWith(RobolectricTestRunner::class)
class VideoPosterTest {
    @Test
    fun theNumberTheWebPagesUseIsTheVideoPosterBitmap() {
        val resources = RuntimeEnvironment.getApplication().resources
        // The name is asserted first, so a shifted number reports which resource it now names.
        assertEquals("com.dalsarel.triptraka:drawable/img_default_video_poster", resources.getResourceName(2130837573))
        val poster = BitmapFactory.decodeResource(resources, 2130837573)
        assertNotNull(poster)
        assertEquals(64, poster.width)
        assertEquals(36, poster.height)
    }
}
