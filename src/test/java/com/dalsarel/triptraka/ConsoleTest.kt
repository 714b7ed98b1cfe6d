/*
 * Tests the console log pages that the home menu offers only to accounts flagged on the server as
 * able to debug. The first test flags the account and writes a line through the app's Log. It
 * opens ConsoleLogPage from the menu, follows the share action, then opens ConsoleLogSetiingsPage
 * to flip its switches and clear the log. Each switch is checked against Preferences, and the fast
 * trip switch also against WorkManager's unique work. The second test checks that the menu item
 * stays hidden for an ordinary account.
 */
package com.dalsarel.triptraka

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.work.WorkManager
import android.widget.Switch
import com.dalsarel.triptraka.SettingsSteps.click
import com.dalsarel.triptraka.SettingsSteps.dialog
import com.dalsarel.triptraka.AppStart.idleUntil
import com.dalsarel.triptraka.SettingsSteps.open
import com.dalsarel.triptraka.SettingsSteps.tap
import com.dalsarel.triptraka.SettingsSteps.text
import com.dalsarel.triptraka.activities.ConsoleLogPage
import com.dalsarel.triptraka.activities.ConsoleLogSetiingsPage
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The console log and its settings, in the home menu of accounts that may debug. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ConsoleTest {
    /**
     * A JUnit rule around each test, serving the account and its flags.
     */
    @get:Rule val server = SettingsSteps.Server()

    @Test
    fun debugAccountReadsAndClearsTheLogAndChangesItsSettings() {
        SettingsSteps.account("crew@example.org")
        // The flag is set before home is built, so the sign-in sees CanDebug; create = false
        // because the account already exists.
        SettingsSteps.server.setAccountFlag("crew@example.org", "CanDebug", true)
        val home = SettingsSteps.home("crew@example.org", create = false)
        // Written through the app's own Log, so the line should appear in the console's text.
        Log.i(home, "SettingsSteps", "a line for the console")
        val console = SettingsSteps.fromMenu<ConsoleLogPage>(home, R.id.btn_console)
        // The console reads the log asynchronously, so the test idles until the line appears.
        idleUntil("the log") { text(console, R.id.txt_data).contains("a line for the console") }

        click(console, R.id.btn_share)
        // Sharing starts a chooser, and the mail intent is the one wrapped in its EXTRA_INTENT.
        val mail = shadowOf(console).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The attachment is a content URI from the package's provider that points at the
        // application's log file.
        assertEquals("content://${console.packageName}.provider/files/${MainApplication.instance!!.logFileUrl}",
            mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        click(console, R.id.btn_settings)
        val settings = open<ConsoleLogSetiingsPage>()
        val preferences = Preferences(settings)
        // SQL logging starts off, and one tap turns both the switch and the preference on.
        assertFalse(preferences.sqlLog)
        click(settings, R.id.switch_sql)
        assertTrue(settings.findViewById<Switch>(R.id.switch_sql).isChecked)
        assertTrue(preferences.sqlLog)
        click(settings, R.id.switch_fasttrip)
        assertTrue(preferences.fastTripSync)
        // Turning fast trip sync on schedules exactly one job under the unique name "worker_trip".
        assertEquals(1, WorkManager.getInstance(settings).getWorkInfosForUniqueWork("worker_trip").get().size)
        click(settings, R.id.switch_chunk)
        // After one tap on the chunk switch, chunking reads as disabled.
        assertFalse(preferences.chunkEnable)
        click(settings, R.id.txt_clear)
        // Clearing asks first, and the log file is deleted only after the confirm button is
        // tapped.
        assertEquals(settings.getString(R.string.consolelog_dialog_clearlog_message), dialog().second)
        tap(R.id.btn_confirm)
        assertFalse(File(settings.filesDir, MainApplication.instance!!.logFileUrl).exists())
    }

    @Test
    fun consoleIsHiddenFromOtherAccounts() {
        // The default account has no CanDebug flag set.
        val home = SettingsSteps.home()
        click(home, R.id.btn_menu)
        // Idling lets the menu open before its item's visibility is read.
        AppStart.idle(500)
        assertEquals(View.GONE, SettingsSteps.menuItem(home, R.id.btn_console).visibility)
    }
}
