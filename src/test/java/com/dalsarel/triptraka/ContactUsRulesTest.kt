/*
 * Checks the travel emergency and other inquiry pages reached from the contact-us sheet, and an
 * app support message sent with the diagnostic box turned off. choose opens the home menu and then
 * the contact sheet, and taps one of the sheet's buttons. The test then builds whichever page was
 * started. The sent feedback is read back from the server as JSON.
 */
package com.dalsarel.triptraka

import android.text.Html
import android.widget.EditText
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.SettingsSteps.text
import com.dalsarel.triptraka.activities.AllOtherInquiriesPage
import com.dalsarel.triptraka.activities.AppSupportPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.activities.TravelEmergencyPage
import com.dalsarel.triptraka.fragments.ContactUsFragment
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contact-us rules: the other two contact choices, and app support without the diagnostic log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ContactUsRulesTest {
    @get:Rule val server = SettingsSteps.Server()

    /**
     * Each call opens the menu and sheet afresh; single() fails if the fragment manager holds no
     * ContactUsFragment or more than one.
     */
    private fun choose(home: BrMainPage, choice: Int) {
        click(home, R.id.btn_menu)
        SettingsSteps.menuItem(home, R.id.btn_contact).performClick()
        AppStart.idle(300)
        home.supportFragmentManager.fragments.filterIsInstance<ContactUsFragment>().single().requireView().findViewById<android.view.View>(choice).performClick()
    }

    @Test
    fun staticPagesAndSupportWithoutTheLog() {
        val home = SettingsSteps.home()
        choose(home, R.id.btn_travel_emergencies)
        val emergency = open<TravelEmergencyPage>()
        // The page's text must equal the HTML string resource rendered to plain text.
        assertEquals(Html.fromHtml(home.getString(R.string.br_ama_travelemergencies_description_html)).toString(), text(emergency, R.id.txt_info))
        choose(home, R.id.btn_other_inquiries)
        val other = open<AllOtherInquiriesPage>()
        assertEquals(Html.fromHtml(home.getString(R.string.br_ama_otherinquiries_description_html)).toString(), text(other, R.id.txt_info))

        choose(home, R.id.btn_app_support)
        val support = open<AppSupportPage>()
        support.findViewById<EditText>(R.id.et_message).setText("How do I add a second cruise?")
        // One tap on the diagnostic box leaves it off, so the feedback goes out with
        // AllowDiagnosticLogs false and an empty Logs array.
        click(support, R.id.chk_diagnostic)
        click(support, R.id.btn_send)
        assertEquals(home.getString(R.string.appfeedback_dialog_success_message), dialog().second)
        // feedback() returns the server's received feedback as a JSON array, and single() asserts
        // that exactly one was sent.
        val sent = JsonParser.parseString(SettingsSteps.server.feedback()).asJsonArray.single().asJsonObject
        assertEquals(listOf("How do I add a second cruise?", "false", "0"),
            listOf(sent["Feedback"].asString, sent["AllowDiagnosticLogs"].asString, sent["Logs"].asJsonArray.size().toString()))
    }
}
