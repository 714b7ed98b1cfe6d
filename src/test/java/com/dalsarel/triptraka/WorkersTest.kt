/*
 * Tests the app's WorkManager jobs by letting the app enqueue them, firing each by its unique name
 * through SyncSteps and reading back its state, its delay and the stored preferences. The upload
 * worker tests pin how scheduleCheckTimerMillis is used and backed off, the token worker test
 * refreshes a near-expiry token through SyncTokenService, and the last test follows an
 * invalid-token broadcast through the logout to the feedback worker, which reports with the saved
 * old token. The rule supplies the server, and the WorkManager delegate is dropped after each
 * test.
 */
package com.dalsarel.triptraka

import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.dalsarel.triptraka.SyncSteps.app
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.services.SyncTripUpdateService
import com.dalsarel.triptraka.services.SyncTokenService
import com.dalsarel.triptraka.activities.AddEmailRecipientPage
import com.dalsarel.triptraka.activities.BrLoginPage
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.NetworkStatus
import com.dalsarel.triptraka.models.TokenLogin
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's workers, run by WorkManager on MainApplication's configuration. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppStart.PHONE)
class WorkersTest {
    @get:Rule val standIn = PhotoSteps.StandIn()
    private val server get() = standIn.server

    @After
    fun dropWorkManager() {
        // Clears the delegated WorkManager so the instance set up in one test does not carry into
        // the next.
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Reads the initial delay from WorkManager's stored WorkSpec for the named unique work; either
     * !! fails the test if that work was never enqueued.
     */
    private fun delayOf(name: String) =
        WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(SyncSteps.work(name)!!.id.toString())!!.initialDelay

    @Test
    fun leavingAScreenSchedulesTheUploadWorkerWhichStartsTheSyncCheckAndResetsItsTimer() {
        val home = SyncSteps.startSignedInAtHome()
        Preferences(app).scheduleCheckTimerMillis = 240000 // backed off to 4 minutes by earlier offline runs
        SyncSteps.photoSyncDue()

        // Pausing the home screen is what enqueues the upload worker, with the stored timer as its
        // delay, hence 240000 below.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home)

        assertEquals(WorkInfo.State.ENQUEUED, SyncSteps.work("worker_tripupdate")!!.state)
        assertEquals(240000L, delayOf("worker_tripupdate"))
        assertEquals(WorkInfo.State.SUCCEEDED, SyncSteps.fire("worker_tripupdate").state)
        // A successful run resets the timer to 60000 ms, one minute, and starts the photo sync job
        // 1010.
        assertEquals(60000L, Preferences(app).scheduleCheckTimerMillis)
        SyncSteps.waitFor("the photo sync job") { SyncSteps.pendingJob(1010)?.service?.className == SyncTripUpdateService::class.java.name }
    }

    @Test
    fun offlineUploadWorkerBacksOffAndReschedulesItselfUpToAnHour() {
        SyncSteps.useWorkManager()
        SyncSteps.network(false)
        BrDataManager().startScheduleService(app)

        SyncSteps.fire("worker_tripupdate")
        // Offline, the run leaves the timer at 120000 ms, two minutes, and re-enqueues itself with
        // that same delay.
        assertEquals(120000L, Preferences(app).scheduleCheckTimerMillis)
        assertEquals(WorkInfo.State.ENQUEUED, SyncSteps.work("worker_tripupdate")!!.state)
        assertEquals(120000L, delayOf("worker_tripupdate"))

        Preferences(app).fastTripSync = true
        SyncSteps.fire("worker_tripupdate")
        // With fastTripSync the timer grows by a twentieth: 120000 × 1.05 = 126000.
        assertEquals(126000L, Preferences(app).scheduleCheckTimerMillis)

        Preferences(app).fastTripSync = false
        Preferences(app).scheduleCheckTimerMillis = 3600000
        SyncSteps.fire("worker_tripupdate")
        SyncSteps.fire("worker_tripupdate")
        // From an hour, two offline runs end at 7200000 ms, two hours, not 14400000, so the timer
        // stops growing there.
        assertEquals(7200000L, Preferences(app).scheduleCheckTimerMillis)
    }

    /** The stored token as it is 50 minutes into its hour: its refresh is due. */
    private fun refreshDue(): TokenLogin {
        val token = Preferences(app).token!!
        // 600000 ms ahead is ten minutes; the expiry is written in UTC as yyyy-MM-dd HH:mm:ss, and
        // the token is saved back so the worker reads it.
        token.expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + 600000))
        Preferences(app).token = token
        return token
    }

    @Test
    fun tokenWorkerScheduledAtHomeRefreshesADueTokenThroughSyncTokenService() {
        SyncSteps.startSignedInAtHome()
        // Reaching home enqueued the token worker with a ten-minute initial delay.
        assertEquals(600000L, delayOf("worker_token"))
        // Fifty minutes into the hour-long token: its refresh is due.
        val token = refreshDue()

        assertEquals(WorkInfo.State.SUCCEEDED, SyncSteps.fire("worker_token").state)
        // The worker hands the refresh to job 1020 of SyncTokenService, which runJob runs here.
        SyncSteps.runJob(SyncTokenService::class.java, 1020)

        val refreshed = Preferences(app).token!!
        assertNotEquals(token.value, refreshed.value)
        // The server recorded an Account/Status GET answered with the account's first name, so the
        // refreshed token was accepted.
        assertTrue(SyncSteps.website(server, "GET", "Account/Status").contains("\"FirstName\":\"Ana\""))
    }

    @Test
    fun invalidTokenAlertLogsOutAndTheFeedbackWorkerReportsWithTheOldToken() {
        SyncSteps.startSignedInAtHome()
        val token = Preferences(app).token!!
        // An open screen receives the broadcast and shows the alert; the logout must finish it.
        val page = Robolectric.buildActivity(AddEmailRecipientPage::class.java).setup().get()
        // The server refuses the session (-92), as ApiHelper broadcasts it to the open screen.
        ApiHelper(app).sendConnectionBroadcast(NetworkStatus.ERROR_RESPONSE, "Authorization has been denied for this request.", -92)
        SyncSteps.waitFor("the -92 alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Authorization has been denied for this request.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_description).text.toString())
        // Confirming the alert is what starts the logout.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()

        SyncSteps.waitFor("the logout") { shadowOf(app).nextStartedActivity?.component?.className == BrLoginPage::class.java.name }
        assertTrue(page.isFinishing)
        assertEquals(null, Preferences(app).token)
        // The logout clears the token but keeps it as the old token, which the feedback worker
        // then sends with.
        assertEquals(token.value, Preferences(app).getOldToken()!!.value)
        assertEquals(WorkInfo.State.SUCCEEDED, SyncSteps.fire("worker_feedback").state)
        val report = JSONArray(server.feedback()).getJSONObject(0)
        // The report text is the alert message followed by the -92 code.
        assertEquals("Authorization has been denied for this request. -92", report.getString("Feedback"))
        assertEquals(10, report.getInt("Type"))
        assertEquals("T100", report.getString("TripId"))
        assertTrue(report.has("Account")) // sent with the old token after the logout
        assertTrue(report.getJSONArray("Logs").getString(0).contains("InvalidToken"))
        // Sending the report clears the old token.
        assertEquals(null, Preferences(app).getOldToken())
    }
}
