package com.dalsarel.triptraka

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.SettingsSteps.tap
import com.dalsarel.triptraka.activities.AddEmailRecipientPage
import com.dalsarel.triptraka.activities.AutomaticPostcardPage
import com.dalsarel.triptraka.activities.ConnectFamilyFriendsPage
import com.dalsarel.triptraka.activities.ImportContactPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.ErrorResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver

/** Connection rules: importing the device's contacts, automatic postcards, the verify-email prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ConnectionRulesTest {
    @get:Rule val server = SettingsSteps.Server()

    /** The device's contacts (ContactsContract): id, name, has a phone number, email address. */
    class Contacts : ContentProvider() {
        // Rows of id, name, has-phone flag and email; the contact list gets the first three
        // columns, the email lookup gets id and email.
        private val people = listOf(arrayOf("1", "Mia Lund", 1, "mia@example.org"), arrayOf("2", "Omar Haddad", 1, "omar@example.org"),
            arrayOf("3", "Leo Park", 1, "leo@example.org"))

        // Answers two kinds of query: the contact list for its own URI, and any other URI as an
        // email lookup for the contact whose id is args[0].
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // copyOf(3) drops the email, so each row fits the three declared columns.
            if (uri == ContactsContract.Contacts.CONTENT_URI) return MatrixCursor(arrayOf(ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER)).apply { people.forEach { addRow(it.copyOf(3)) } }
            // An id with no match, such as "4", gives an empty cursor; with no selection arguments
            // args!! throws.
            return MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA1))
                .apply { people.filter { it[0] == args!![0] }.forEach { addRow(arrayOf(it[0], it[3])) } }
        }

        // Writes are not supported: insert returns null, and delete and update report 0 rows.
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun importsTheContactsNotYetOnTheListOnceAllowed() {
        // The account is created and signed in before any page opens, as both pages read from and
        // write to the server.
        SettingsSteps.account()
        SettingsSteps.signIn()
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Contacts())
        val add = Robolectric.buildActivity(AddEmailRecipientPage::class.java).setup().get()
        val rows = add.findViewById<RecyclerView>(R.id.recycler_view)
        add.findViewById<EditText>(R.id.et_email).setText("leo@example.org")
        click(add, R.id.btn_add_recipient)
        // Leo is on the list before the import, so the import page later offers only the other
        // two.
        idleUntil("the new row") { rows.adapter!!.itemCount == 1 }

        click(add, R.id.btn_import_contacts)
        // Calls the page's permission callback directly with request code 101 and a refusal.
        add.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("PERMISSION DENIED" to add.getString(R.string.connectfamily_dialog_error_contacts_message), dialog())
        // Closes the error dialog before permission is granted and the import is tried again.
        tap(R.id.btn_confirm)

        shadowOf(add.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        click(add, R.id.btn_import_contacts)
        // The request is peeked, not taken, so it stays in the started queue; its intent routes
        // the import result back below.
        val request = shadowOf(add).peekNextStartedActivityForResult().intent
        val import = open<ImportContactPage>()
        val contacts = import.findViewById<RecyclerView>(R.id.recycler_view).adapter!!
        // Two of the three contacts, as Leo's address is already a recipient.
        assertEquals(2, contacts.itemCount)
        import.findViewById<EditText>(R.id.et_search).setText("oMaR")
        assertEquals(1, contacts.itemCount)
        import.findViewById<EditText>(R.id.et_search).setText("")
        click(import, R.id.btn_toolbar_action)
        click(import, R.id.btn_import_contacts)
        shadowOf(add).receiveResult(request, shadowOf(import).resultCode, shadowOf(import).resultIntent)
        // Three rows: Leo added by hand, plus Mia and Omar imported.
        idleUntil("the imported rows") { rows.adapter!!.itemCount == 3 }
        val onServer = SettingsSteps.await<Pair<List<EmailRecipient>, ErrorResponse>?> { ApiHelper(SettingsSteps.context).emailRecipients(it) }!!.first
        // Sorted so that the server's order does not matter.
        assertEquals(listOf("leo@example.org", "mia@example.org", "omar@example.org"), onServer.map { it.email }.sortedBy { it })
    }

    @Test
    fun automaticPostcardsOffLeadsToTheirPageAndAnUnverifiedEmailToTheResendPrompt() {
        SettingsSteps.account()
        SettingsSteps.signIn()
        // The account's email is marked unverified on the server, which leads to the verify prompt
        // later.
        SettingsSteps.server.setAccountFlag("ana@example.org", "EmailVerified", false)
        val connect = Robolectric.buildActivity(ConnectFamilyFriendsPage::class.java).setup()
        // One second of looper time lets the connect page load before its button is clicked.
        AppStart.idle(1000)
        click(connect.get(), R.id.btn_add_recipient)
        // Paused and stopped as the system would when another page covers it; it is restarted and
        // resumed after the result is delivered.
        connect.pause().stop()
        val request = shadowOf(connect.get()).peekNextStartedActivityForResult().intent
        val add = open<AddEmailRecipientPage>()
        // The checkbox must show the loaded setting and the loading overlay must be gone, so the
        // click below toggles the loaded value.
        idleUntil("the setting") { add.findViewById<android.widget.CheckBox>(R.id.checkbox).isChecked &&
            add.findViewById<android.view.View>(R.id.layout_act_loading).visibility != android.view.View.VISIBLE }
        click(add, R.id.checkbox)
        // Unticking saves poiEnabled as false on the server, which status() reads back.
        idleUntil("the setting saved") { status().poiEnabled == false }
        add.onBackPressed()
        // Back leaves the page with RESULT_CANCELED, and that is the result the connect page
        // receives.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).resultCode)
        shadowOf(connect.get()).receiveResult(request, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        // Resuming with the setting off sends the connect page on to the automatic-postcard page.
        connect.restart().resume()
        val postcards = open<AutomaticPostcardPage>()

        // Cancel on the verify prompt is followed by the verification-sent dialog, as the next
        // assertion checks.
        assertEquals(connect.get().getString(R.string.dialog_validation_emailverified_title), dialog().first)
        tap(R.id.btn_cancel)
        assertEquals(connect.get().getString(R.string.dialog_verficationsent_title), dialog().first)

        // Enabling on this page closes it and sets poiEnabled back to true, while the email stays
        // unverified.
        click(postcards, R.id.btn_enable_auto_postcard)
        idleUntil("the page closed") { postcards.isFinishing }
        assertTrue(status().poiEnabled!!)
        assertFalse(status().isVerified)
    }

    /**
     * Fetches the account status from the server through ApiHelper and SettingsSteps.await and
     * keeps the status half of the pair; !! makes a null answer fail the test.
     */
    private fun status() = SettingsSteps.await<Pair<AccountStatus, ErrorResponse>?> { ApiHelper(SettingsSteps.context).accountStatus(it) }!!.first
}
