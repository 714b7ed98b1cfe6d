package com.dalsarel.triptraka

import android.view.View
import android.widget.ImageView
import com.dalsarel.triptraka.activities.SelectActivityPage
import com.dalsarel.triptraka.ExcursionSteps.click
import com.dalsarel.triptraka.ExcursionSteps.dialogTexts
import com.dalsarel.triptraka.ExcursionSteps.excursion
import com.dalsarel.triptraka.ExcursionSteps.openExcursions
import com.dalsarel.triptraka.ExcursionSteps.registrations
import com.dalsarel.triptraka.ExcursionSteps.selections
import com.dalsarel.triptraka.ExcursionSteps.tick
import com.dalsarel.triptraka.ExcursionSteps.waitFor
import com.dalsarel.triptraka.ExcursionSteps.waitForDialog
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.ActivitySelectionItemRequest
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Shore excursions, from the home's excursion feature, against the stand-in (cruise T100). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ExcursionsTest {
    @get:Rule val standIn = PhotoSteps.StandIn()

    /** The device goes offline and the guest saves: the app keeps the selections to send later. */
    private fun saveOffline(page: SelectActivityPage) {
        // The network goes off before saving so the app takes the offline path; ExcursionSteps
        // keeps the saved network info, so callers restore it with network(true).
        ExcursionSteps.network(false)
        page.findViewById<View>(R.id.btn_save).performClick()
        click(waitForDialog("These are all your chosen excursions."), "Yes")
        click(waitForDialog("You are offline. Your selections are kept on this device and sent when you are back online."), "OK")
    }

    @Test
    fun guestTicksAnExcursionChoosesAPaceAndRegistersIt() {
        val page = openExcursions(ExcursionSteps.start())

        tick(page, 0, "Budapest city tour", 0) // Ana's box (Luis has the second)
        // Ticking this excursion raises the pace dialog; a pace must be chosen and confirmed
        // before the box counts.
        val pace = waitForDialog("Choose your pace")
        click(pace, "Active")
        click(pace, "OK")
        // Selections read as "id [guest ids]" per row, so row 0 becomes tour A1 for guest G1 only.
        waitFor("Ana's city tour") { selections(page)[0] == listOf("A1 [G1]") }
        page.findViewById<View>(R.id.btn_save).performClick()
        val summary = waitForDialog("These are all your chosen excursions.")
        // The dialog texts are also the failure message, showing what the summary held when a line
        // is missing.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(listOf("Budapest - Sun, May 02", "Morning - Budapest city tour", "Active -", "Ana Rivera")))
        click(summary, "Yes")
        click(waitForDialog("Your excursion selections have been saved."), "OK")

        // After the saved dialog closes, the page finishes.
        assertTrue(page.isFinishing)
        val registration = registrations().single()
        // The server holds one registration, carrying the activity, the guest list and the pace
        // code ACT for the chosen pace.
        assertEquals(listOf("A1", "[G1]", "ACT"), listOf(registration.activityId, registration.guestIds.toString(), registration.pace))
    }

    @Test
    fun selectionRulesShowTheirMessagesAndTheAcceptancesReachTheServer() {
        val page = openExcursions(ExcursionSteps.start())

        // Each rule below blocks the tick with its own message; only the OK button closes it, and
        // the selection stays unchanged.
        tick(page, 1, "Bratislava old town walk", 0)
        click(waitForDialog("Selections for the Bratislava walk closed on 1 December."), "OK")
        tick(page, 2, "Mozart concert", 0)
        click(waitForDialog("The Mozart concert is fully booked."), "OK")
        tick(page, 2, "Vienna by bike", 0)
        val waiver = waitForDialog("I ride at my own risk")
        assertTrue(dialogTexts().contains("Bike tour waiver"))
        click(waiver, "Accept")
        // Accepting the waiver completes the bike tour tick on row 2.
        waitFor("the bike tour") { selections(page)[2].isNotEmpty() }
        tick(page, 3, "Wachau by bike", 0)
        click(waitForDialog("Each guest can join one bike tour on this cruise."), "OK")
        tick(page, 3, "Wachau wine dinner", 1)
        click(waitForDialog("The wine dinner costs 59 EUR per guest and is charged to your cabin."), "Accept")
        tick(page, 0, "Budapest city tour", 1) // Luis, then Cancel in the pace dialog
        click(waitForDialog("Choose your pace"), "Cancel")
        // Cancelling the pace dialog unticks the second guest's box again.
        waitFor("Luis's box cleared again") { !ExcursionSteps.boxes(page, 0, "Budapest city tour")[1].isChecked }
        tick(page, 0, "Budapest city tour", 0)
        click(waitForDialog("Choose your pace"), "Regular")
        click(waitForDialog("Choose your pace"), "OK")
        tick(page, 0, "Thermal baths morning", 0) // the same morning: Ana leaves the city tour
        waitFor("the baths") { selections(page)[0] == listOf("A8 [G1]") }
        // Expected per row: baths for G1, nothing on the closed walk, bike tour for G1, wine
        // dinner for G2, since guest index 1 is G2.
        assertEquals(listOf(listOf("A8 [G1]"), listOf(), listOf("A2 [G1]"), listOf("A4 [G2]")), selections(page))

        // Back with unsaved changes asks first; Cancel keeps the page open so the save can still
        // run.
        page.onBackPressed()
        click(waitForDialog("You have unsaved changes. Leave without saving?"), "Cancel")
        assertFalse(page.isFinishing)
        page.findViewById<View>(R.id.btn_save).performClick()
        click(waitForDialog("These are all your chosen excursions."), "Yes")
        click(waitForDialog("Your excursion selections have been saved."), "OK")

        // The server holds exactly the three kept activities, compared as a set.
        assertEquals(setOf("A8", "A2", "A4"), registrations().map { it.activityId }.toSet())
        val api = BrApiHelper(ExcursionSteps.context)
        // The waiver and the paid-dinner acceptance also reached the server, for G1 and G2
        // respectively.
        assertEquals(true, runBlocking { api.waiverStatus("T100", 1, "G1") }!!.accepted)
        assertEquals(true, runBlocking { api.getTripActivityAcceptedStatus("T100", 504, "P4", "2027-05-07", "G2") }!!.accepted)
    }

    @Test
    fun bookedConcertStaysAndOfflineSelectionsAreKeptThenSentOnTheNextOpening() {
        val home = ExcursionSteps.start()
        // Ana's concert seat, booked before the concert was full
        var sent = false
        // An earlier submission for G1 is sent through the API before the page opens, so the page
        // loads the concert as already booked.
        BrApiHelper(ExcursionSteps.context).submitActivitySelection(ActivitySelectionSubmitRequest("204", "T100", "2027-01-01T00:00:00Z").apply {
            items = arrayListOf(ActivitySelectionItemRequest("A5", "P3", 4, "REG", arrayListOf("G1"), "2027-05-05", "Evening"))
        }) { sent = true }
        waitFor("the earlier booking") { sent }
        val page = openExcursions(home)

        assertEquals(listOf("A5 [G1]"), selections(page)[2])
        // Unticking a booked concert is refused with a message, and the booking stays.
        tick(page, 2, "Mozart concert", 0) // unticking Ana
        click(waitForDialog("Concert seats cannot be given back once booked."), "OK")
        tick(page, 0, "Thermal baths morning", 1)
        waitFor("Luis's baths") { selections(page)[0] == listOf("A8 [G2]") }
        saveOffline(page)
        assertTrue(page.isFinishing)
        // The offline save leaves the submit request stored in preferences for the trip.
        assertNotNull(BrPreferences(page).getActivitySelectionSubmitRequest("T100"))

        ExcursionSteps.network(true)
        val again = openExcursions(home)
        // Reopening online sends the kept request in the background, so the wait polls until the
        // server holds both the earlier booking and the new baths.
        waitFor("the kept selections on the server") { registrations().map { it.activityId }.toSet() == setOf("A5", "A8") }
        assertEquals(listOf("A8 [G2]"), selections(again)[0])
    }

    @Test
    fun offlineSelectionsKeptPastTheirRetentionAreDroppedWithTheLostMessage() {
        val home = ExcursionSteps.start()
        val page = openExcursions(home)
        tick(page, 0, "Thermal baths morning", 1)
        waitFor("Luis's baths") { selections(page)[0] == listOf("A8 [G2]") }
        saveOffline(page)
        // Backdates the saved time by 7200000 ms, that is two hours, which is past the 60 minutes
        // the feature keeps selections.
        val twoHoursAgo = SimpleDateFormat(Utils.DATE_FORMAT, Locale.US).format(Date(System.currentTimeMillis() - 7200000))
        BrPreferences(page).storeLastSelectionsSaved("T100", twoHoursAgo) // the feature keeps them 60 minutes

        ExcursionSteps.network(true)
        val again = openExcursions(home)
        // Reopening drops the stale request with the lost message: the row stays empty,
        // preferences hold nothing and the server has no registrations.
        waitForDialog("Your last selections could not be loaded. Please select your excursions again.")
        assertEquals(listOf<String>(), selections(again)[0])
        assertNull(BrPreferences(page).getActivitySelectionSubmitRequest("T100"))
        assertTrue(registrations().isEmpty())
    }

    @Test
    fun guestSheetOfALargerCabinPicksGuestsWithTheirPaces() {
        // This booking's excursion line shows a guests icon instead of one box per guest.
        val page = openExcursions(ExcursionSteps.start("B1003", "Lindqvist", "G31"))

        val line = excursion(page, 0, "Budapest city tour")
        (0 until line.childCount).map { line.getChildAt(it) }.last { it is ImageView }.performClick() // the guests icon
        // The icon opens a guest sheet fragment, whose dialog is waited for before use.
        waitFor("the guest sheet") { page.guestSheetFragment?.dialog?.isShowing == true }
        val sheet = page.guestSheetFragment!!.requireDialog()
        click(sheet, "Erik Lindqvist")
        click(waitForDialog("Choose your pace"), "Active")
        click(waitForDialog("Choose your pace"), "OK")
        // After the pace dialog closes, the sheet shows the chosen pace beside the guest.
        waitFor("Erik's pace") { ExcursionSteps.texts(sheet.window!!.decorView).contains("Active") }
        click(sheet, "Nora Lindqvist")
        click(waitForDialog("Choose your pace"), "OK") // Nora keeps no pace chosen: nothing changes
        click(sheet, "Done")

        // Only G31 is selected, and the page lists the pace next to that guest's name.
        assertEquals(listOf("A1 [G31]"), selections(page)[0])
        assertTrue(ExcursionSteps.texts(page.window.decorView).containsAll(listOf("Active -", "Erik Lindqvist")))
    }

    @Test
    fun withoutABookingTheHomeSaysWhySelectionIsClosed() {
        // Without a booking only the cruise is added, so the feature button shows a dialog instead
        // of opening the page.
        val home = ExcursionSteps.start(booking = null)

        home.findViewById<View>(R.id.btn_feature_activity_select).performClick()

        waitForDialog("Add your booking to select excursions.")
    }
}
