/*
 * Exercises the connectivity receiver, SchedulerSetupReceiver and the open screen's ping check.
 * SyncSteps.network switches the reported connection, and networkChanges follows it with the
 * system broadcast so the app's receiver sees the change. The scheduler test reads the back-off
 * delay kept in Preferences.scheduleCheckTimerMillis and whether the photo sync job is pending.
 */
package com.dalsarel.triptraka

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.dalsarel.triptraka.SyncSteps.app
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.services.SchedulerSetupReceiver
import com.dalsarel.triptraka.services.SyncTripUpdateService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The network receiver, the scheduler receiver and the in-app broadcasts an open screen reacts to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class ReceiversTest {
    @get:Rule val standIn = PhotoSteps.StandIn()
    private val server get() = standIn.server

    @After
    fun dropWorkManager() {
        // WorkManagerImpl keeps its instance in a static, so clearing it stops a test from seeing
        // the previous test's work.
        WorkManagerImpl.setDelegate(null)
    }

    private fun networkChanges(connected: Boolean) {
        SyncSteps.network(connected)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        AppStart.idle(100)
    }

    /** Runs the scheduler's receiver offline and waits until its check, in the background, has logged its end. */
    private fun scheduleOffline() {
        // Counts the "Failed to connect" entries in the app's log; split yields one more piece
        // than there are matches, which does not matter since only the increase is compared.
        val failed = { Log.getLog(app).get().split("Failed to connect").size }
        val before = failed()
        SchedulerSetupReceiver().onReceive(app, Intent(app, SchedulerSetupReceiver::class.java))
        // The receiver's check runs in the background, so the log is polled instead of idling for
        // a fixed time.
        SyncSteps.waitFor("the offline check") { failed() > before }
    }

    private fun photoSyncPending() = SyncSteps.pendingJob(1010)?.service?.className == SyncTripUpdateService::class.java.name

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun networkChangeReachesTheOpenScreenAndStartsTheSyncCheck() {
        val home = SyncSteps.startSignedInAtHome()

        networkChanges(false)
        assertFalse(home.mainApplication.isConnected)

        SyncSteps.photoSyncDue()
        networkChanges(true)
        assertTrue(home.mainApplication.isConnected)
        SyncSteps.waitFor("the photo sync job") { photoSyncPending() }
    }

    @Test
    fun schedulerReceiverChecksTheSyncOnlineAndBacksOffOffline() {
        SyncSteps.signIn()
        SyncSteps.photoSyncDue()
        Preferences(app).scheduleCheckTimerMillis = 240000
        SchedulerSetupReceiver().onReceive(app, Intent(app, SchedulerSetupReceiver::class.java))
        // Online, the check sets the 240000 ms delay back to 60000 ms.
        SyncSteps.waitFor("the back-off reset") { Preferences(app).scheduleCheckTimerMillis == 60000L }
        SyncSteps.waitFor("the photo sync job") { photoSyncPending() }

        SyncSteps.network(false)
        scheduleOffline()
        // Offline, the delay doubles: 60000 becomes 120000.
        assertEquals(120000L, Preferences(app).scheduleCheckTimerMillis)
        Preferences(app).fastTripSync = true
        scheduleOffline()
        // With fastTripSync on, the next offline step from 120000 gives 126000 rather than
        // doubling.
        assertEquals(126000L, Preferences(app).scheduleCheckTimerMillis)
        Preferences(app).scheduleCheckTimerMillis = 3600000
        Preferences(app).fastTripSync = false
        scheduleOffline()
        scheduleOffline()
        // From 3600000, two offline checks leave 7200000, not 14400000, so the delay stops growing
        // there.
        assertEquals(7200000L, Preferences(app).scheduleCheckTimerMillis)
    }

    @Test
    fun failedPingShowsOneNetworkErrorDialogOnTheOpenScreen() {
        val home = SyncSteps.startSignedInAtHome()
        SyncSteps.network(false)

        // get() blocks on the returned future until the ping fails; the error dialog it triggers
        // shows after a short idle.
        assertFalse(home.isPingConnected().get())
        AppStart.idle(100)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.no_internet_connection), dialogText(R.id.txt_title))
        assertEquals(app.getString(R.string.dialog_error_network_message), dialogText(R.id.txt_description))

        assertFalse(home.isPingConnected().get())
        AppStart.idle(100)
        // A second failed ping while the dialog is open shows no new dialog.
        assertTrue(dialog === ShadowDialog.getLatestDialog())
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        assertNull(home.dialogNoNetwork)
    }
}
