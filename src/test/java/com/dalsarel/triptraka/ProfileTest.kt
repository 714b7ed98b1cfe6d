/*
 * Checks the account profile screen opened from the home menu against the server of the
 * SettingsSteps.Server rule. Name, email, cabin and guest are edited in the UI and then read back
 * from the server through ApiHelper or BrApiHelper. Each test goes through openProfile, which
 * waits for the verified email label so the account has loaded before any field is read or edited.
 * Dialogs are read with dialog() and answered with tap, and both act on the latest dialog shown.
 */
package com.dalsarel.triptraka

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.SettingsSteps.tap
import com.dalsarel.triptraka.SettingsSteps.text
import com.dalsarel.triptraka.activities.AccountProfilePage
import com.dalsarel.triptraka.activities.SelectGuestPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.ErrorResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The account profile from the home menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ProfileTest {
    /**
     * A fresh server for each test. Its before() also clears the stored account, so every test
     * starts signed out.
     */
    @get:Rule val server = SettingsSteps.Server()

    /**
     * Signs in through SettingsSteps.home, which by default first creates the account with booking
     * B1001, then opens the profile from the menu.
     */
    private fun openProfile(): AccountProfilePage {
        val profile = SettingsSteps.fromMenu<AccountProfilePage>(SettingsSteps.home(), R.id.btn_account_profile)
        idleUntil("the profile") { text(profile, R.id.txt_email).contains("(verified)") }
        return profile
    }

    @Test
    fun editsNameAndEmail() {
        // A second account, whose address is then used to provoke the duplicate-email error.
        SettingsSteps.account("leo@example.org")
        val profile = openProfile()
        assertEquals("Ana Rivera", text(profile, R.id.txt_name))
        assertEquals("ana@example.org (verified)", text(profile, R.id.txt_email))
        assertEquals("B1001", text(profile, R.id.txt_booking_number))

        click(profile, R.id.btn_edit_name)
        profile.findViewById<EditText>(R.id.et_fname).setText("Anna")
        click(profile, R.id.btn_save_name)
        idleUntil("the new name") { text(profile, R.id.txt_name) == "Anna Rivera" }
        click(profile, R.id.btn_edit_email)
        profile.findViewById<EditText>(R.id.et_email).setText("leo@example.org")
        click(profile, R.id.btn_save_email)
        assertEquals(profile.getString(R.string.dialog_error_title) to "This email address is used by another account.", dialog())
        tap(R.id.btn_confirm)
        profile.findViewById<EditText>(R.id.et_email).setText("anna@example.org")
        click(profile, R.id.btn_save_email)

        assertEquals(profile.getString(R.string.dialog_verficationsent_title) to
            profile.getString(R.string.br_ama_accountprofile_dialog_emailsent_message), dialog())
        idleUntil("the unverified address") { text(profile, R.id.txt_email) == "anna@example.org" }
        // await runs the callback-based call and idles until the callback fires; the pair's first
        // is the profile as the server holds it.
        val onServer = SettingsSteps.await<Pair<AccountProfile, ErrorResponse>?> { ApiHelper(SettingsSteps.context).accountProfile(callback = it) }!!.first
        assertEquals(listOf("Anna", "Rivera", "anna@example.org"), listOf(onServer.fname, onServer.lname, onServer.email))
    }

    @Test
    fun cabinNeedsAValueAndGuestIsChangedThroughTheGuestList() {
        val profile = openProfile()
        assertEquals("204", text(profile, R.id.txt_cabin))
        click(profile, R.id.btn_edit_cabin)
        // An empty cabin is refused with a toast instead of being sent.
        profile.findViewById<EditText>(R.id.et_cabin).setText("")
        click(profile, R.id.btn_save_cabin)
        assertEquals("Please add your cabin number", ShadowToast.getTextOfLatestToast())
        profile.findViewById<EditText>(R.id.et_cabin).setText("310")
        click(profile, R.id.btn_save_cabin)
        idleUntil("the new cabin") { text(profile, R.id.txt_cabin) == "310" }

        click(profile, R.id.btn_edit_guest)
        // The guest list is started for a result; the request is kept so the result can be handed
        // back to the profile by hand.
        val request = AppStart.nextStarted(20000)
        val guests = open<SelectGuestPage>(request)
        val rows = guests.findViewById<RecyclerView>(R.id.recycler_view)
        // A fixed idle lets the list lay out its rows, since getChildAt reads laid-out children,
        // not adapter positions.
        AppStart.idle(300)
        // The second child is the other guest: picking it first brings a name-mismatch dialog, and
        // confirming it lets the choice return as the result.
        rows.getChildAt(1).findViewById<View>(R.id.layout_main).performClick()
        assertEquals("Name does not match", dialog().first)
        tap(R.id.btn_confirm)
        shadowOf(profile).receiveResult(request, shadowOf(guests).resultCode, shadowOf(guests).resultIntent)
        idleUntil("the new guest") { text(profile, R.id.txt_guest_name) == "Luis Moreno" }
        val booking = SettingsSteps.await<Pair<BookingData?, ErrorResponse?>?> { BrApiHelper(SettingsSteps.context).getTripBooking("T100", callback = it) }!!.first!!.booking!!
        assertEquals(listOf("310", "G2"), listOf(booking.cabin, booking.guestId))
    }
}
