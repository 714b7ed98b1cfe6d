/*
 * Drives the family-and-friends step of account setup and checks the result both on screen and on
 * the server. The first test seeds preferences so that launching resumes setup at step 3. It
 * follows the created-account action into ConnectFamilyFriendsPage and opens AddEmailRecipientPage
 * from there, where it adds, rejects and deletes addresses. It then hands the add page's result
 * back to the connect page by hand before finishing setup. The second test opens the add page on
 * its own and checks that a refused address shows the server's wording. serverRecipients reads the
 * list through ApiHelper, so the assertions compare against what the server holds, not what the
 * rows show.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.SettingsSteps.tap
import com.dalsarel.triptraka.SettingsSteps.text
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.activities.AddEmailRecipientPage
import com.dalsarel.triptraka.activities.BrAccountCreatedPage
import com.dalsarel.triptraka.activities.ConnectFamilyFriendsPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.ErrorResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Connect family and friends, at the last step of setting up the account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ConnectionsTest {
    /**
     * A JUnit rule, so it wraps each test; the SettingsSteps calls below rely on the server it
     * provides.
     */
    @get:Rule val server = SettingsSteps.Server()

    @Test
    fun addsAndDeletesRecipientsThenFinishesTheSetup() {
        SettingsSteps.account()
        SettingsSteps.signIn()
        // Where account setup stands once the cruise was added: step 3, the token not yet synced.
        val preferences = Preferences(SettingsSteps.context)
        // The token is written back after its flag is changed, so the launch below reads a token
        // whose sync is not complete.
        preferences.token = preferences.token!!.apply { isSyncCompleted = false }
        preferences.accountCreatedIndex = AccountCreatedPage.STEP.STEP3.ordinal
        val created = AppStart.launch()
        // With step 3 stored, the launch must land on the created-account screen; the cast-free
        // class check fails the test otherwise.
        assertEquals(BrAccountCreatedPage::class.java, created.javaClass)
        click(created, R.id.btn_action)
        // nextStarted yields the intent the action button started, waiting up to the given limit,
        // and setup runs it through create, start and resume as the system would.
        val connect = Robolectric.buildActivity(ConnectFamilyFriendsPage::class.java, AppStart.nextStarted(20000)).setup()
        // With no recipients yet the count reads "0" and Done is already shown, so setup can be
        // finished without adding anyone.
        assertEquals("0", text(connect.get(), R.id.txt_people_count))
        assertEquals(View.VISIBLE, connect.get().findViewById<View>(R.id.btn_done).visibility)

        click(connect.get(), R.id.btn_add_recipient)
        // The connect page is paused and stopped as if covered by the add page, and its start
        // request is kept so the result can later be delivered for that same request.
        connect.pause().stop()
        val request = shadowOf(connect.get()).peekNextStartedActivityForResult().intent
        val add = open<AddEmailRecipientPage>()
        val rows = add.findViewById<RecyclerView>(R.id.recycler_view)
        // Fills the email field and taps add; the outcome is either a new row or a dialog.
        fun addEmail(email: String) {
            add.findViewById<EditText>(R.id.et_email).setText(email)
            click(add, R.id.btn_add_recipient)
        }
        addEmail("leo@example.org")
        // Adding goes through the server first, so the test idles until the adapter holds the row
        // before typing the next address.
        idleUntil("the new row") { rows.adapter!!.itemCount == 1 }
        // The same address in other letter case is refused as existing, so the duplicate check
        // ignores case and leaves the list at one row.
        addEmail("Leo@Example.org")
        assertEquals(add.getString(R.string.dialog_validation_error_message_emailexists), dialog().second)
        // Confirming closes the duplicate dialog so the next add is not blocked.
        tap(R.id.btn_confirm)
        addEmail("mia@example.org")
        idleUntil("the second row") { rows.adapter!!.itemCount == 2 }
        // The server holds both addresses in the order they were added.
        assertEquals(listOf("leo@example.org", "mia@example.org"), serverRecipients())
        AppStart.idle(300)
        // Child 0 is the first row, the first address added; its delete button removes it from the
        // server as well.
        rows.getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
        idleUntil("the row gone") { rows.adapter!!.itemCount == 1 }
        assertEquals(listOf("mia@example.org"), serverRecipients())

        // Leaving the add page with back ends it with RESULT_OK, which the next line checks.
        add.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // The add page's result is delivered to the connect page for the original request, since
        // these activities were built separately.
        shadowOf(connect.get()).receiveResult(request, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        // Bringing the connect page back to the front makes it show the count of recipients that
        // are left.
        connect.restart().resume()
        assertEquals("1", text(connect.get(), R.id.txt_people_count))
        click(connect.get(), R.id.btn_done)
        // Done marks setup finished in preferences and starts the created-account screen again.
        assertEquals(AccountCreatedPage.STEP.DONE.ordinal, preferences.accountCreatedIndex)
        assertEquals(BrAccountCreatedPage::class.java.name, AppStart.nextStarted(5000).component!!.className)
    }

    /** An address the server refuses is told with the server's message. */
    @Test
    fun anInvalidAddressShowsTheServersMessage() {
        SettingsSteps.account()
        SettingsSteps.signIn()
        // Built with no intent, straight onto the add page, after an account is created and signed
        // in.
        val add = Robolectric.buildActivity(AddEmailRecipientPage::class.java).setup().get()
        // This address has no dot in its domain; the server refuses it, and the dialog carries the
        // server's text with an empty title.
        add.findViewById<EditText>(R.id.et_email).setText("leo@example")
        click(add, R.id.btn_add_recipient)
        assertEquals("" to "Please enter a valid email address.", dialog())
    }

    /**
     * await turns the callback into a value; !! fails the test on a null result, and only the
     * emails of the list in the pair's first part are kept.
     */
    private fun serverRecipients() = SettingsSteps.await<Pair<List<EmailRecipient>, ErrorResponse>?> { ApiHelper(SettingsSteps.context).emailRecipients(it) }!!
        .first.map { it.email }
}
