/*
 * Exercises the cruise flows reached from home: linking a booking, adding a cruise by line, ship
 * and departure, the cabin number, and switching or removing cruises. CruiseSteps signs in against
 * the server rule and builds each started screen in turn. Results between screens are handed back
 * by hand with receiveResult. Where it can, each test checks three things: the home's text, the
 * server's trip ids from serverTrips, and the local repositories. featureLabels waits for the
 * expected buttons and then re-reads them after an idle, so a late load that replaces them fails
 * the test.
 */
package com.dalsarel.triptraka

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalsarel.triptraka.activities.BookingCodePage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.BrSelectShipPage
import com.dalsarel.triptraka.activities.BrSwitchCruisePage
import com.dalsarel.triptraka.activities.CabinNumberPage
import com.dalsarel.triptraka.activities.SelectCruisePage
import com.dalsarel.triptraka.activities.SelectDeparturePage
import com.dalsarel.triptraka.activities.SelectGuestPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Trip
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Link a booking, add a cruise by line/ship/departure, cabin number, switch/remove, required data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class CruisesTest {
    @get:Rule val server = SettingsSteps.Server()
    /**
     * Read from SettingsSteps on every use rather than held by the test.
     */
    private val context get() = SettingsSteps.context

    /**
     * Opens the add-cruise page from the menu and waits until the last name is filled from the
     * profile, so later typing is not overwritten by that load.
     */
    private fun bookingPage(home: BrMainPage): BookingCodePage {
        CruiseSteps.menu(home, R.id.btn_add_cruise)
        val page = CruiseSteps.next<BookingCodePage>()
        AppStart.idleUntil("the last name from the profile") { SettingsSteps.text(page, R.id.et_lname) == "Rivera" }
        return page
    }

    /**
     * Sets both fields and taps submit; a refusal shows up as a dialog that SettingsSteps.dialog
     * reads.
     */
    private fun submit(page: BookingCodePage, booking: String, lastName: String) {
        page.findViewById<EditText>(R.id.et_booking_number).setText(booking)
        page.findViewById<EditText>(R.id.et_lname).setText(lastName)
        SettingsSteps.click(page, R.id.btn_submit)
    }

    /**
     * The latest dialog must be the date picker, or the cast fails; month follows
     * DatePickerDialog's zero-based numbering, and the positive button applies the date.
     */
    private fun pickDate(year: Int, month: Int, day: Int) {
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.idle(300)
    }

    /**
     * Trip ids in the server's order; a null answer fails the test through !!.
     */
    private fun serverTrips() = SettingsSteps.await<List<Trip>?> { ApiHelper(context).getTrips(it) }!!.map { it.id }

    /** The added cruise comes with its features, status, ports, templates and booking. */
    @Test
    fun linkingABookingLoadsItsCruiseWithItsDataAndMakesItActive() {
        val booking = bookingPage(CruiseSteps.home().get())
        submit(booking, "B2002", "Okafor")
        // A matching booking starts SelectGuestPage; the request is kept so the guest page's
        // result can be returned for it.
        val request = AccountSteps.nextScreen()
        val guests = Robolectric.buildActivity(SelectGuestPage::class.java, request).setup().get()
        // Tapping a guest asks for a birthdate; a wrong one gets the mismatch dialog and no
        // result, so the guest is tapped again.
        CruiseSteps.tapRow(guests, 0, R.id.layout_main)
        pickDate(1980, 3, 21)
        assertEquals("" to "The birthdate does not match. Please try again.", SettingsSteps.dialog())
        CruiseSteps.tapRow(guests, 0, R.id.layout_main)
        pickDate(1980, 3, 12)
        // The chosen guest goes back to the booking page, which links the booking and starts home.
        shadowOf(booking).receiveResult(request, shadowOf(guests).resultCode, shadowOf(guests).resultIntent)

        val home = CruiseSteps.next<BrMainPage>()
        // Home opens with the step-3 dialog and switches to the new cruise.
        assertEquals(context.getString(R.string.accountcreated_title_step3), SettingsSteps.dialog().first)
        AppStart.idleUntil("the new cruise on home") { SettingsSteps.text(home, R.id.txt_trip_name) == "Winter Fjords" }
        assertEquals("T200", CruiseSteps.preferences.tripActiveId)
        assertEquals(listOf("T100", "T200"), serverTrips())
        // Linking also stored the new trip's feature buttons, status, points of interest, email
        // template and booking cabin locally.
        assertEquals(setOf("DayPlanners", "ItineraryMap"), FeatureRepository(context).getAllFeaturebutton("T200").map { it.key }.toSet())
        assertEquals(10, TripRepository(context).findTripStatus("T200")!!.pollingFrequency)
        assertEquals(listOf("Bergen", "Alesund", "Tromso"), TripRepository(context).findAllPOI("T200").map { it.name })
        assertTrue(TripRepository(context).findEmailTemplate("ET-LANDSCAPE") != null)
        assertEquals("5120", BrTripRepository(context).findBooking("T200")!!.cabin)
    }

    @Test
    fun bookingNeedsBothFieldsAMatchingBookingAndACruiseNotYetAdded() {
        val booking = bookingPage(CruiseSteps.home().get())
        // An empty booking number gives a title-only dialog before any lookup.
        submit(booking, "", "Rivera")
        assertEquals("Please enter your booking number and last name" to "", SettingsSteps.dialog())

        submit(booking, "B9999", "Rivera")
        // An unknown booking's message names both the booking number and the last name that were
        // tried.
        assertEquals("Booking not found" to "We could not find booking B9999 for the last name Rivera. Please check both and try again.", SettingsSteps.dialog())
        // Cancel closes the dialog so the same page can be submitted again.
        SettingsSteps.tap(R.id.btn_cancel)

        // The account already has this booking from CruiseSteps.home, so the guest step still runs
        // but ends in the already-added message.
        submit(booking, "B1001", "Rivera")
        val request = AccountSteps.nextScreen()
        val guests = Robolectric.buildActivity(SelectGuestPage::class.java, request).setup().get()
        CruiseSteps.tapRow(guests, 0, R.id.layout_main)
        shadowOf(booking).receiveResult(request, shadowOf(guests).resultCode, shadowOf(guests).resultIntent)
        assertEquals("This cruise is already in the app." to "", SettingsSteps.dialog())
    }

    /** Home's "add cruise" action: Coastal Star Cruises, its one ship, Winter Fjords, confirmed. */
    private fun addWinterFjords(home: BrMainPage) {
        // Row indices follow the seeded lists: row 1 of the line page, then row 0 of the ship page
        // and of the departure page.
        SettingsSteps.click(home, R.id.btn_action_add_cruise)
        CruiseSteps.tapRow(CruiseSteps.next<SelectCruisePage>(), 1)
        CruiseSteps.tapRow(CruiseSteps.next<BrSelectShipPage>(), 0)
        CruiseSteps.tapRow(CruiseSteps.next<SelectDeparturePage>(), 0)
        SettingsSteps.tap(R.id.btn_confirm)
    }

    @Test
    fun addingACruiseByLineShipAndDeparture() {
        addWinterFjords(CruiseSteps.home().get())

        // Confirming starts home again, which shows the added cruise and makes it active.
        val added = CruiseSteps.next<BrMainPage>()
        AppStart.idleUntil("the new cruise on home") { SettingsSteps.text(added, R.id.txt_trip_name) == "Winter Fjords" }
        assertEquals("T200", CruiseSteps.preferences.tripActiveId)
        assertEquals(listOf("T100", "T200"), serverTrips())
        // The same departure added a second time is refused.
        addWinterFjords(added)
        assertEquals("This cruise is already in the app." to "", SettingsSteps.dialog())
    }

    @Test
    fun cabinNumberIsRequiredThenSentAndHomeTold() {
        // Only the signed-in account is needed here; the controller is not used.
        CruiseSteps.home()
        // Nothing in the app starts this page (see the README); it is opened as its own start would.
        val cabin = Robolectric.buildActivity(CabinNumberPage::class.java).setup().get()
        SettingsSteps.click(cabin, R.id.btn_submit)
        // An empty cabin is refused with a title-only dialog.
        assertEquals("Please enter you cabin number" to "", SettingsSteps.dialog())
        cabin.findViewById<EditText>(R.id.et_cabin).setText("512")
        // With a cabin entered, submit sends it and starts home.
        SettingsSteps.click(cabin, R.id.btn_submit)

        val home = CruiseSteps.next<BrMainPage>()
        assertEquals(context.getString(R.string.accountcreated_title_step3), SettingsSteps.dialog().first)
        // The server's booking for T100 now carries the cabin that was typed.
        assertEquals("512", SettingsSteps.await<Pair<BookingData?, ErrorResponse?>?> { BrApiHelper(context).getTripBooking("T100", callback = it) }!!.first!!.booking!!.cabin)
        assertEquals("Danube Discovery", SettingsSteps.text(home, R.id.txt_trip_name))
    }

    /** The home's feature buttons as shown once [title] is up, and still a while later (a late result must not replace them). */
    private fun featureLabels(home: BrMainPage, title: String, labels: List<String>) {
        // shown reads, in order, the labels of the children that are visible; hidden buttons are
        // left out.
        val buttons = home.findViewById<ViewGroup>(R.id.layout_feature_buttons)
        val shown = { (0 until buttons.childCount).map { buttons.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.txt_label).text.toString() } }
        // Waits until the title and the labels match at the same time, then idles and asserts
        // again, so that a result arriving late and replacing the buttons fails the test.
        AppStart.idleUntil("$title's own buttons") { SettingsSteps.text(home, R.id.txt_trip_name) == title && shown() == labels }
        AppStart.idle(2000)
        assertEquals(labels, shown())
    }

    @Test
    fun switchingTheActiveCruiseRemovingItAndAddingOne() {
        SettingsSteps.server.editSeed { MapSteps.departed(it, 7) } // Winter Fjords is under way, whatever today is
        // The account also holds T200, added before the app signs in.
        val controller = CruiseSteps.home("T200")
        val home = controller.get()
        AppStart.idleUntil("the active cruise") { SettingsSteps.text(home, R.id.txt_trip_name) == "Danube Discovery" }
        // Tapping the trip name opens the switch page.
        SettingsSteps.click(home, R.id.txt_trip_name)
        val cruises = CruiseSteps.next<BrSwitchCruisePage>()
        CruiseSteps.tapRow(cruises, 2) // both are ahead: Danube Discovery, then Winter Fjords
        // Picking a cruise closes the switch page.
        assertTrue(cruises.isFinishing)
        // Home is paused and resumed as if returned to, which makes it show the newly active
        // cruise.
        CruiseSteps.backHome(controller)
        featureLabels(home, "Winter Fjords", listOf("DAILY PLANNER", "ITINERARY MAP"))
        // The cruise that came with the trips list at sign-in has its required data.
        assertEquals(true, TripRepository(context).find("T200").get()!!.isLoadCompleted)
        assertEquals(listOf("Bergen", "Alesund", "Tromso"), TripRepository(context).findAllPOI("T200").map { it.name })

        // The active cruise removed: the other one becomes active.
        SettingsSteps.click(home, R.id.txt_trip_name)
        val again = CruiseSteps.next<BrSwitchCruisePage>()
        // Waits for featureContent so the delete dialog shows the operator's wording.
        AppStart.idleUntil("the operator's wording") { again.featureContent != null }
        CruiseSteps.tapRow(again, 2, R.id.btn_delete)
        assertEquals(context.getString(R.string.switchcruise_dialog_delete_title) to "Remove this cruise from your account?", SettingsSteps.dialog())
        SettingsSteps.tap(R.id.btn_confirm)
        // Removing the active cruise makes the remaining one active, which the server and the
        // local trips then reflect.
        AppStart.idleUntil("the next cruise made active") { CruiseSteps.preferences.tripActiveId == "T100" }
        assertEquals(listOf("T100"), serverTrips())
        assertEquals(listOf("T100"), TripRepository(context).findAll().map { it.id })
        CruiseSteps.backHome(controller)
        featureLabels(home, "Danube Discovery", listOf("CRUISE INFORMATION", "DAILY PLANNER", "MY DOCUMENTS", "ITINERARY MAP",
            "SELECT EXCURSIONS", "WAIVERS", "DINING MENUS", "OFFERS", "TRAVEL REQUIREMENTS", "PRE-CRUISE QUESTIONNAIRE"))

        // The switch page's add button leads to BookingCodePage.
        SettingsSteps.click(again, R.id.btn_add_cruise)
        assertEquals(BookingCodePage::class.java.name, CruiseSteps.started(AccountSteps.nextScreen()))
    }

    /** The active cruise removed, then the one made active in its place. */
    @Test
    fun removingTheActiveCruiseTwiceLeavesTheLastOneActive() {
        TripRepository(context).deleteAllPhotos() // a cruise with photos stays; an earlier test's may be left
        // Three cruises in all: the booking's T100, then T200 and T101.
        val controller = CruiseSteps.home("T200", "T101")
        SettingsSteps.click(controller.get(), R.id.txt_trip_name)
        val cruises = CruiseSteps.next<BrSwitchCruisePage>()
        repeat(2) {
            val active = CruiseSteps.preferences.tripActiveId!!
            // The active cruise's row is found by its id in the page's list, so the index does not
            // depend on the list's order.
            CruiseSteps.tapRow(cruises, cruises.arrayList.indexOfFirst { (it as? Trip)?.id == active }, R.id.btn_delete)
            SettingsSteps.tap(R.id.btn_confirm)
            // Waits until the server no longer has that cruise before the next removal reads the
            // new active id.
            AppStart.idleUntil("the active cruise removed") { active !in serverTrips() }
        }
        // single() fails unless exactly one cruise remains on the server.
        val left = serverTrips().single()!!
        // The one left is the active cruise and the only trip stored locally, and home shows its
        // name.
        assertEquals(left to listOf(left), CruiseSteps.preferences.tripActiveId to TripRepository(context).findAll().map { it.id })
        assertEquals(TripRepository(context).find(left).get()!!.name, SettingsSteps.text(CruiseSteps.backHome(controller), R.id.txt_trip_name))
    }

    @Test
    fun aCruiseWithPhotosOrTheLastOneIsNotRemoved() {
        SettingsSteps.server.editSeed { MapSteps.departed(it, 7) } // Winter Fjords is under way, whatever today is
        // Before the app signs in, a photo is posted to T100 with the account's token, as another
        // phone would post it.
        val controller = CruiseSteps.home("T200") { token ->
            PhotoSteps.api(SettingsSteps.server, "POST", "tripupdate/post", token, MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("TripId", "T100").addFormDataPart("Message", "Budapest by night").addFormDataPart("Visible", "true")
                .addFormDataPart("file", "photo.jpg", PhotoSteps.jpeg("own.jpg", 300, 200).readBytes().toRequestBody("image/jpeg".toMediaType())).build())
        }
        val home = controller.get()
        // Refreshing the cruise brings its photo to this phone.
        CruiseSteps.menu(home, R.id.btn_refresh_cruise)
        AppStart.idleUntil("the cruise's photo") { TripRepository(context).findAllPhotos("T100").isNotEmpty() }
        SettingsSteps.click(home, R.id.txt_trip_name)
        val cruises = CruiseSteps.next<BrSwitchCruisePage>()

        // Row 1 is refused because its cruise has photos, and the dialog names that reason.
        CruiseSteps.tapRow(cruises, 1, R.id.btn_delete)
        SettingsSteps.tap(R.id.btn_confirm)
        assertEquals(context.getString(R.string.switchcruise_dialog_error_validation_onetrip_title) to "This cruise has photos. Delete them before removing the cruise.", SettingsSteps.dialog())
        // The dialog is closed so the next row can be tapped.
        ShadowDialog.getLatestDialog().dismiss()

        // Row 2 has no photos, so it is removed; the test waits on the server for that.
        CruiseSteps.tapRow(cruises, 2, R.id.btn_delete)
        SettingsSteps.tap(R.id.btn_confirm)
        AppStart.idleUntil("the removed cruise") { serverTrips() == listOf("T100") }
        // With one cruise left, removing it is refused with the last-cruise message.
        CruiseSteps.tapRow(cruises, 1, R.id.btn_delete)
        SettingsSteps.tap(R.id.btn_confirm)
        assertEquals(context.getString(R.string.switchcruise_dialog_error_validation_onetrip_title) to
            context.getString(R.string.switchcruise_dialog_error_validation_onetrip_message), SettingsSteps.dialog())
        // The local trips still hold the remaining cruise, and home shows its full set of buttons.
        assertEquals(listOf("T100"), TripRepository(context).findAll().map { it.id })
        CruiseSteps.backHome(controller)
        featureLabels(home, "Danube Discovery", listOf("CRUISE INFORMATION", "DAILY PLANNER", "MY DOCUMENTS", "ITINERARY MAP",
            "SELECT EXCURSIONS", "WAIVERS", "DINING MENUS", "OFFERS", "TRAVEL REQUIREMENTS", "PRE-CRUISE QUESTIONNAIRE"))
    }
}
