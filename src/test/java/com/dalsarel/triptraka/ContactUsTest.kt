/*
 * Sends an app support message from the home menu's contact sheet and checks what the server
 * received, including the log lines. A second test opens the sheet, recreates the home screen as a
 * rotation would, and checks that the restored sheet still starts its pages. Everything runs under
 * Robolectric against the server rule.
 */
package com.dalsarel.triptraka

import android.widget.EditText
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.activities.AppSupportPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.TravelEmergencyPage
import com.dalsarel.triptraka.fragments.ContactUsFragment
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.RatingPreference
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contact us from the home menu, app support with the log file, travel emergencies, other inquiries. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ContactUsTest {
    @get:Rule val server = SettingsSteps.Server()

    @Test
    fun appSupportSendsTheMessageWithTheLog() {
        val home = SettingsSteps.home()
        // The line is logged before sending, so it must be in the single log the feedback carries.
        Log.i(home, "SettingsSteps", "upload failed at 12:00")
        click(home, R.id.btn_menu)
        SettingsSteps.menuItem(home, R.id.btn_contact).performClick()
        AppStart.idle(500)
        // The contact sheet is the last fragment added after the menu item is tapped.
        val sheet = home.supportFragmentManager.fragments.last()
        sheet.requireView().findViewById<android.view.View>(R.id.btn_app_support).performClick()
        val support = open<AppSupportPage>()
        support.findViewById<EditText>(R.id.et_message).setText("My photos do not upload.")
        click(support, R.id.btn_send)

        assertEquals(home.getString(R.string.appfeedback_dialog_success_message), dialog().second)
        // Exactly one feedback must have reached the server, and its fields are read from the
        // JSON.
        val feedback = JsonParser.parseString(SettingsSteps.server.feedback()).asJsonArray.single().asJsonObject
        assertEquals("My photos do not upload.", feedback["Feedback"].asString)
        // The app support path sends Type 1 along with the trip id of the account's cruise.
        assertEquals(1, feedback["Type"].asInt)
        assertEquals("T100", feedback["TripId"].asString)
        assertTrue(feedback["Logs"].asJsonArray.single().asString.contains("upload failed at 12:00"))
    }

    @Test
    fun theSheetStillOpensItsPagesAfterTheScreenIsRecreated() {
        SettingsSteps.account()
        SettingsSteps.signIn()
        BrPreferences(SettingsSteps.context).ratingPreference = RatingPreference()
        // Built by hand so that the controller can recreate the same screen later.
        val screen = Robolectric.buildActivity(BrMainPage::class.java).setup()
        click(screen.get(), R.id.btn_menu)
        SettingsSteps.menuItem(screen.get(), R.id.btn_contact).performClick()
        AppStart.idle(500)
        // Turned, the screen and its sheet are re-created by the system.
        val home = screen.recreate().get()
        AppStart.idle(500)
        // After recreation the fragment manager must again hold exactly one contact sheet, with
        // working buttons.
        home.supportFragmentManager.fragments.filterIsInstance<ContactUsFragment>().single()
            .requireView().findViewById<android.view.View>(R.id.btn_travel_emergencies).performClick()
        // The restored button still starts TravelEmergencyPage, waiting up to the given limit for
        // the start.
        assertEquals(TravelEmergencyPage::class.java.name, AppStart.nextStarted(10000).component!!.className)
    }
}
