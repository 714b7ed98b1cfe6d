/*
 * Robolectric tests of three document features on the signed-in cruise T100: cruise information,
 * daily cruisers and guest eDocuments. openFirst opens a feature's list from home, waits for a
 * given number of rows, taps the first and captures the viewer intent. Each test then checks the
 * PDF saved under the trip's directory, builds the viewer from that intent, and uses
 * assertShownAndShared to check one page under the row's title and an email share through the
 * app's file provider. Other tests cover the home button's unseen count, the empty message, a
 * missing active trip, and refreshing after the server's seed changes or withdraws documents.
 */
package com.dalsarel.triptraka

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.InfoSteps.latestDialogText
import com.dalsarel.triptraka.InfoSteps.nextStarted
import com.dalsarel.triptraka.InfoSteps.tapRow
import com.dalsarel.triptraka.InfoSteps.waitUntil
import com.dalsarel.triptraka.activities.CruiseInfoPage
import com.dalsarel.triptraka.activities.DailyCruiserPage
import com.dalsarel.triptraka.activities.GuestDocsPage
import com.dalsarel.triptraka.activities.ViewCruiseInfoPage
import com.dalsarel.triptraka.activities.ViewDailyCruisePage
import com.dalsarel.triptraka.activities.ViewGuestEDocPage
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.CruiseInfo
import com.google.gson.JsonObject
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cruise information, daily cruisers, guest eDocuments: list, download, view, share. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class DocumentsTest {
    // The cruise is under way, so its day planners' window has opened.
    @get:Rule val cruise = SignedInCruise { InfoSteps.trip(it).getAsJsonObject("Features").getAsJsonObject("DayPlanners").addProperty("ActiveStartUtc", "2026-01-01T00:00:00") }

    /** Opens the list page, waits for its rows, taps the first one and returns the viewer it starts. */
    private fun <T : BrBaseRecyclerActivity> openFirst(button: Int, page: Class<T>, rows: Int): Pair<String, Intent> {
        // The list is reached through the home feature button; rows is the exact count waited for,
        // so a list loading any other number of rows times out.
        val list = cruise.feature(button, page)
        waitUntil("the list") { list.adapter.itemCount == rows }
        list.recyclerView.tapRow(0)
        // The title is read from the first row's holder, so it is the title of the document just
        // tapped.
        val title = list.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txt_title).text.toString()
        var open: Intent? = null
        // Keeps the first started intent that appears; the !! below relies on this wait having
        // succeeded.
        waitUntil("the viewer to open") { nextStarted()?.also { open = it } != null }
        return title to open!!
    }

    /** The viewer shows the document's one page under its title, and shares it by email with that subject. */
    private fun assertShownAndShared(viewer: android.app.Activity, title: String) {
        assertEquals(1, shownPages(viewer))
        assertEquals(title, viewer.findViewById<TextView>(R.id.txt_title).text.toString())
        assertShares(viewer, title)
    }

    private fun assertShares(viewer: android.app.Activity, subject: String) {
        // The share goes out as a chooser; the send intent inside it must be RFC 822 mail with the
        // given subject and a content URI of the app's provider authority.
        viewer.findViewById<View>(R.id.btn_share).performClick()
        val send = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", send.type)
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("com.dalsarel.triptraka.provider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    private fun shownPages(viewer: android.app.Activity): Int {
        // Waits until PDFView has loaded at least one page, then returns the count for the caller
        // to compare.
        val pdf = viewer.findViewById<PDFView>(R.id.pdfview)
        waitUntil("the document") { pdf.pageCount > 0 }
        return pdf.pageCount
    }

    @Test
    fun cruiseInformationIsListedDownloadedShownAndShared() {
        val (title, open) = openFirst(R.id.btn_feature_trip_info, CruiseInfoPage::class.java, 2)
        // Both served documents are stored in the repository; ids are sorted so storage order does
        // not matter.
        assertEquals(listOf("CI1", "CI2"), BrTripRepository(cruise.context).findAllCruiseInfos("T100").map { it.id!! }.sorted())
        assertEquals(ViewCruiseInfoPage::class.java.name, open.component!!.className)
        // The saved file is named from the cruiseinfo_id extra plus ".pdf", and its content starts
        // with the PDF header.
        val file = File(Utils.getDirectoryCruiseInfo(cruise.context, "T100"), open.getStringExtra("cruiseinfo_id") + ".pdf")
        assertTrue(file.readText().startsWith("%PDF-"))

        // The viewer is built from the captured intent, as the system would start it.
        val viewer = Robolectric.buildActivity(ViewCruiseInfoPage::class.java, open).setup().get()
        assertShownAndShared(viewer, title)
    }

    @Test
    fun cruiseInformationNotOpenedYetIsCountedOnItsHomeButtonUntilItsPageIsOpened() {
        // The trip sync fetched the cruise's two documents while their page was closed.
        cruise.blocking { BrDataManager().syncCruiseInfo("T100") }
        // The count label sits inside the home's feature button; the refresh menu item makes home
        // read the count again.
        val count = cruise.home.findViewById<View>(R.id.btn_feature_trip_info).findViewById<TextView>(R.id.txt_count)
        CruiseSteps.menu(cruise.home, R.id.btn_refresh_cruise)
        waitUntil("the count") { count.isShown }
        // The two documents synced while their page stayed closed give a count of 2.
        assertEquals("2", count.text.toString())

        val list = cruise.feature(R.id.btn_feature_trip_info, CruiseInfoPage::class.java)
        waitUntil("the list") { list.adapter.itemCount == 2 }
        // Opening the list marks them seen: after it closes and home refreshes, the label is
        // hidden.
        list.finish()
        CruiseSteps.menu(cruise.home, R.id.btn_refresh_cruise)
        waitUntil("the count gone") { !count.isShown }
    }

    @Test
    fun dailyCruiserIsListedByDayDownloadedCountedShownAndShared() {
        val (title, open) = openFirst(R.id.btn_feature_day_planners, DailyCruiserPage::class.java, 2)
        // The row title is the day's formatted date, and the viewer receives the document id in
        // daily_cruise_id.
        assertEquals("May 02, 2027", title)
        assertEquals("DP1", open.getStringExtra("daily_cruise_id"))
        assertTrue(File(Utils.getDirectoryDailyCruise(cruise.context, "T100"), "DP1.pdf").exists())
        // Opening a daily cruiser adds one to the opened count kept in the rating preference.
        assertEquals(1, BrPreferences(cruise.context).ratingPreference!!.dailyCruiserOpenedCount)

        val viewer = Robolectric.buildActivity(ViewDailyCruisePage::class.java, open).setup().get()
        // Unlike the other documents, the share subject here is the row title with a "Daily
        // Cruiser" prefix.
        assertShownAndShared(viewer, "Daily Cruiser May 02, 2027")
    }

    @Test
    fun withoutDailyCruisersTheFeaturesOwnMessageShows() {
        // Emptying the seed's day planner array leaves no rows, so the page shows the feature's
        // own empty text.
        cruise.server.editSeed { tripDocs(it, "DayPlanners").removeAll { true } }
        val list = cruise.feature(R.id.btn_feature_day_planners, DailyCruiserPage::class.java)
        val empty = list.findViewById<TextView>(R.id.txt_no_result)
        waitUntil("the empty list") { empty.isShown }
        assertEquals("Your daily planner appears here the evening before each day.", empty.text.toString())
    }

    @Test
    fun guestDocumentsOfTheLinkedGuestAreListedDownloadedShownAndShared() {
        val (title, open) = openFirst(R.id.btn_feature_guest_docs, GuestDocsPage::class.java, 2)
        assertEquals("Boarding pass - Ana Rivera", title)
        assertEquals(listOf("GD1", "GD2"), BrTripRepository(cruise.context).findAllGuestEdocs("T100").map { it.id!! }.sorted())
        assertTrue(File(Utils.getDirectoryGuestEDoc(cruise.context, "T100"), "GD1.pdf").exists())

        val viewer = Robolectric.buildActivity(ViewGuestEDocPage::class.java, open).setup().get()
        assertShownAndShared(viewer, title)

        // An active trip that is no longer stored: the page says so and offers no refresh.
        BrPreferences(cruise.context).tripActiveId = "T999"
        // A fresh list page is built directly, with the active trip pointing at an id the
        // repository does not hold.
        val page = Robolectric.buildActivity(GuestDocsPage::class.java).setup().get()
        waitUntil("the missing trip's message") { latestDialogText().contains("Selected Trip Id not found.") }
        // With the trip missing, the toolbar's refresh image is hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.btn_toolbar_action_image).visibility)
    }

    @Test
    fun changedCruiseInformationIsFetchedAgainAndWithdrawnOnesAreRefused() {
        val list = cruise.feature(R.id.btn_feature_trip_info, CruiseInfoPage::class.java)
        waitUntil("the list") { list.adapter.itemCount == 2 }
        // Rows are found by document id rather than position, so the taps below do not depend on
        // the order in which rows arrive.
        fun row(id: String) = list.arrayList.indexOfFirst { (it as CruiseInfo).id == id }
        fun tapAndOpen(id: String) {
            list.recyclerView.tapRow(row(id))
            // The wait succeeds only on a started intent that carries this id in cruiseinfo_id.
            waitUntil("the viewer of $id") { nextStarted()?.getStringExtra("cruiseinfo_id") == id }
        }
        val pdf = File(Utils.getDirectoryCruiseInfo(cruise.context, "T100"), "CI1.pdf")
        tapAndOpen("CI1")
        assertTrue(pdf.exists())

        // A new version (another MD5) removes the saved copy on refresh; the next tap downloads it again.
        cruise.server.editSeed { tripDocs(it, "CruiseInfos")[0].asJsonObject.addProperty("Text", "Boarding opens at 16:00.") }
        // The toolbar action image refreshes the list from the server.
        list.findViewById<View>(R.id.btn_toolbar_action_image).performClick()
        // Both must hold: the saved copy removed because its MD5 changed, and the two rows back.
        waitUntil("the refreshed list") { !pdf.exists() && list.adapter.itemCount == 2 }
        tapAndOpen("CI1")
        assertTrue(pdf.readText().contains("16:00"))

        // Withdrawn by the operator: the saved one is refused after the online check, the other fails to download.
        cruise.server.editSeed { tripDocs(it, "CruiseInfos").removeAll { true } }
        list.recyclerView.tapRow(row("CI1"))
        waitUntil("the removed message") { latestDialogText().contains("The Cruise Information you have selected has been removed.") }
        list.recyclerView.tapRow(row("CI2"))
        waitUntil("the failed download") { latestDialogText().startsWith("Download Failed") }
        // Neither tap started a viewer.
        assertNull(nextStarted())

        // A refresh after the withdrawal empties the list, shows the empty text and clears the
        // repository.
        list.findViewById<View>(R.id.btn_toolbar_action_image).performClick()
        waitUntil("the emptied list") { list.adapter.itemCount == 0 && list.findViewById<View>(R.id.txt_no_result).isShown }
        assertTrue(BrTripRepository(cruise.context).findAllCruiseInfos("T100").isEmpty())
    }

    /**
     * Returns the named array inside the seed's trip, so edits on it change the seed itself.
     */
    private fun tripDocs(seed: JsonObject, key: String) = InfoSteps.trip(seed).getAsJsonArray(key)
}
