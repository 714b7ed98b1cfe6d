/*
 * Robolectric test of the dining menu flow on the signed-in cruise: pick a restaurant on a second
 * page, pick a date, see that day's menus, and open one as a PDF. The restaurant page is started
 * for a result by hand. The test keeps the request, builds the picker activity from its intent,
 * taps a row, and feeds the picker's result intent back to the menu page. The date comes from the
 * platform DatePickerDialog the page shows.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.TextView
import com.dalsarel.triptraka.InfoSteps.latestDialogText
import com.dalsarel.triptraka.InfoSteps.nextStarted
import com.dalsarel.triptraka.InfoSteps.tapRow
import com.dalsarel.triptraka.InfoSteps.waitUntil
import com.dalsarel.triptraka.activities.DiningMenuPage
import com.dalsarel.triptraka.activities.SelectRestaurantPage
import com.dalsarel.triptraka.activities.ViewDiningMenuPage
import com.dalsarel.triptraka.helpers.Utils
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Dining menus: the ship's restaurant, a date, that day's menus, a menu's PDF. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class DiningMenuTest {
    @get:Rule val cruise = SignedInCruise()

    /**
     * Reads row titles in adapter order; findViewHolderForAdapterPosition gives null for rows not
     * laid out, which the !! turns into a failure, so this only fits lists that fit on screen.
     */
    private fun titles(page: DiningMenuPage) = (0 until page.adapter.itemCount).map {
        page.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txt_title).text.toString()
    }

    @Test
    fun restaurantAndDateListTheMenusAndOneOpensAsPdf() {
        val menus = cruise.feature(R.id.btn_feature_dining_menu, DiningMenuPage::class.java)
        menus.findViewById<android.view.View>(R.id.layout_restaurant).performClick()
        // The request is kept so that its intent can both build the picker and route the result
        // back.
        val ask = shadowOf(menus).nextStartedActivityForResult
        assertEquals(SelectRestaurantPage::class.java.name, nextStarted()!!.component!!.className)
        val pick = org.robolectric.Robolectric.buildActivity(SelectRestaurantPage::class.java, ask.intent).setup().get()
        waitUntil("the ship's restaurants") { pick.adapter.itemCount == 2 }
        pick.recyclerView.tapRow(0, null)
        // Tapping a row finishes the picker with a result; receiveResult hands that to the menu
        // page as the system would.
        assertTrue(pick.isFinishing)
        shadowOf(menus).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        assertEquals("Main Restaurant", menus.findViewById<TextView>(R.id.txt_name).text.toString())

        menus.findViewById<android.view.View>(R.id.layout_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based, so 4 appears as 05 in the date label.
        picker.updateDate(2027, 4, 3)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the date triggers a fetch, so the wait covers the load of both menus.
        waitUntil("the day's menus") { menus.adapter.itemCount == 2 }
        assertEquals("2027-05-03", menus.findViewById<TextView>(R.id.txt_date).text.toString())
        assertEquals(listOf("Breakfast", "Dinner"), titles(menus))

        menus.recyclerView.tapRow(1)
        val view = cruise.started(ViewDiningMenuPage::class.java)
        // Opening a menu saves its PDF under the trip and restaurant directory, named after the
        // menu's id.
        assertTrue(File(Utils.getDirectoryDiningMenu(cruise.context, "T100", "R1"), "FM2.pdf").readText().contains("Paprika chicken"))
        val pdf = view.findViewById<PDFView>(R.id.pdfview)
        // PDFView loads off the main flow, so its page count is polled.
        waitUntil("the menu") { pdf.pageCount == 1 }
        assertTrue(AppStart.visibleTexts(view).contains("Dinner Menu"))
    }
}
