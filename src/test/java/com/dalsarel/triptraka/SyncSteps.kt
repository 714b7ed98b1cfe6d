package com.dalsarel.triptraka

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.core.app.JobIntentService
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import backend.BackendServer
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.activities.BrMainPage
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/** Shared steps of the sync tests: signed in at home, and the system's side of WorkManager and JobScheduler. */
object SyncSteps {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * What signing up, adding a cruise and finishing the account setup leave on the device
     * (ApiHelper.createAccount, BrApiHelper.login, DataManager.addTrip, the wizard's last step),
     * then the app from its launcher, which routes home.
     */
    fun startSignedInAtHome(trip: String = "T100"): BrMainPage {
        signIn(trip)
        return AppStart.launch() as BrMainPage
    }

    fun signIn(trip: String = "T100") {
        BrAccountRepository(app).clearStorage()
        // JobIntentService keeps each service's enqueuer (and so an earlier test's JobScheduler) in a static.
        (ReflectionHelpers.getStaticField<Any>(JobIntentService::class.java, "sClassWorkEnqueuer") as MutableMap<*, *>).clear()
        AppStart.createProviders()
        useWorkManager()
        MapSteps.signUpAndIn()
        assertNotNull(runBlocking { BrDataManager().addTrip(trip) })
        Preferences(app).tripActiveId = trip
        Preferences(app).accountCreatedIndex = AccountCreatedPage.STEP.DONE.ordinal
    }

    /** WorkManager on MainApplication's configuration, with a synchronous executor and an in-memory database. */
    fun useWorkManager() {
        val config = Configuration.Builder((app as MainApplication).workManagerConfiguration)
            .setExecutor { it.run() }
            .setTaskExecutor { it.run() }
            .build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    /** The app's unique work of that name, as WorkManager holds it now. */
    fun work(name: String): WorkInfo? = WorkManagerImpl.getInstance(app).getWorkInfosForUniqueWork(name).get()
        .let { all -> all.firstOrNull { !it.state.isFinished } ?: all.lastOrNull() }

    /** Runs the unique work now, as JobScheduler does once its delay and constraints are met, and waits for it. */
    fun fire(name: String): WorkInfo {
        val id = work(name)!!.id
        WorkManagerImpl.getInstance(app).startWork(StartStopToken(WorkGenerationalId(id.toString(), 0)))
        waitFor("$name to finish") { WorkManagerImpl.getInstance(app).getWorkInfoById(id).get().state != WorkInfo.State.RUNNING }
        return WorkManagerImpl.getInstance(app).getWorkInfoById(id).get()
    }

    fun pendingJob(jobId: Int) = shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(jobId)

    /** Runs a JobIntentService's work as the system does for its pending job. */
    fun <T : JobIntentService> runJob(service: Class<T>, jobId: Int): T {
        waitFor("job $jobId") { pendingJob(jobId) != null }
        assertTrue(pendingJob(jobId)!!.service.className == service.name)
        app.getSystemService(JobScheduler::class.java).cancel(jobId)
        val instance = Robolectric.setupService(service)
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(instance, Intent(app, service))
        return instance
    }

    /** Waits for background work, letting the main looper run what it posts. */
    fun waitFor(what: String, millis: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            assertTrue("waited in vain for $what", System.currentTimeMillis() < end)
            AppStart.idle(20)
        }
        AppStart.idle(20)
    }

    /** The device's network, as Android reports it to the app. */
    fun network(connected: Boolean) {
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.valueOf(state.name), ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    /**
     * No photo sync job is pending, and the next sync check has work for it: the last look for
     * photos deleted on the server was an hour ago (CheckSyncTaskCallback checks every 30 minutes).
     */
    fun photoSyncDue() {
        app.getSystemService(JobScheduler::class.java).cancelAll()
        Preferences(app).lastTripupdateDeletedCalled = minutesAgo(60)
    }

    /** Local date-time as the app stores its check times, [minutes] ago. */
    fun minutesAgo(minutes: Int): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - minutes * 60000L))

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A call to the stand-in from outside the app (the user on the website), with the app's current token. */
    fun website(server: BackendServer, method: String, path: String, form: Map<String, String> = emptyMap()): String {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder().url(server.baseUrl() + "v1/" + path)
            .method(method, if (method == "GET") null else body)
            .header("Authorization", Preferences(app).token!!.bearer())
            .build()
        OkHttpClient().newCall(request).execute().use { return it.body!!.string() }
    }
}
