/*
 * Runs a background trip sync for each queued intent. It checks, in order, for network, a stored
 * login token, a finished account setup and an active trip id, and stops quietly at the first
 * check that fails. It then refreshes the user's trips and syncs each one that reports
 * needsUpdate(). Results go out as local broadcasts on TAG, carrying a "type" extra: 0 with a
 * tripId when the active trip was synced, 1 when the active trip id changed during the refresh,
 * and 2 when no trips came back. The open hook methods are empty here and are called at fixed
 * points in the sync for subclasses to fill in.
 */
package com.dalsarel.triptraka.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.NetworkStatus
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.Trip

import kotlinx.coroutines.runBlocking

open class SyncTripService : JobIntentService() {

    private lateinit var trips: List<Trip>
    private var mNM: NotificationManager? = null

    var isIntentServiceRunning: Boolean = false
    lateinit var context: Context

    companion object {

        const val TAG: String = "broadcast.trip.service"
        private const val JOB_ID = 1030

        /**
         * Every call uses the same JOB_ID, so all work queued for this service shares one job id.
         */
        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, SyncTripService::class.java, JOB_ID, work)
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        Log.i(context, BrBaseActivity.LOG_TAG, "Trip Sync Service Starts")
    }

    override fun onHandleWork(intent: Intent) {
        // check network connection
        val networkStatus = ApiHelper(MainApplication.appContext()).pingConnection(3000L, isShowInternetError = false).get()
        if (networkStatus != NetworkStatus.CONNECTED) {
            Log.i(context, "NetworkStatus", "Trip service ended. No connection available.")
            return
        }

        val token = Preferences(context).token
        if (token == null) {
            Log.i(context, "SyncTrip", "User is not logged in. Cancel sync")
            return
        }

        // Only the DONE step passes; a null index or any earlier step ends the run without
        // syncing.
        val accountCreatedIndex = Preferences(context).accountCreatedIndex
        if (accountCreatedIndex == null ||
                accountCreatedIndex != AccountCreatedPage.STEP.DONE.ordinal) {
            Log.i(context, "SyncTrip", "Service ended. Synchornize login not yet done")
            return
        }

        val tripId = Preferences(context).tripActiveId
        if (tripId.isNullOrBlank()) {
            Log.i(context, "SyncTrip", "No trip active found")
            return
        }

        // This runs on the worker thread. The rest runs in runBlocking, so onHandleWork returns
        // only after the sync finishes.
        checkSurveyAlert()

        runBlocking {

            syncOtherFeatures()

            // get user trips to check
            trips = BrDataManager().refreshTrips()!!

            if (trips.isEmpty()) {
                // With no trips, account setup is moved back to STEP2, so later runs stop at the
                // DONE check until setup finishes again.
                Preferences(this@SyncTripService).accountCreatedIndex = AccountCreatedPage.STEP.STEP2.ordinal
                sendBroadcastMessage(2)
                return@runBlocking
            }
            // Read again after the refresh because the refresh may change the stored active id; if
            // it now differs from the one read at the start, type 1 is broadcast.
            var currentTripId = Preferences(context).tripActiveId
            Log.d(context, "SyncTrip", "$currentTripId - $tripId - ${tripId.length}")
            if (!tripId.isNullOrBlank() && tripId != currentTripId) {
                sendBroadcastMessage(1)
            }

            // Every trip gets checkActivityAlert, but only the trip matching the starting active
            // id gets syncOtherTripFeatures and the type 0 broadcast.
            for (tC in trips.indices) {
                val currentTrip = trips[tC]
                checkActivityAlert(currentTrip)
                if (currentTrip.id == tripId) {
                    syncOtherTripFeatures(currentTrip)
                }

                // if trip needs update
                if (currentTrip.needsUpdate()) {
                    Log.i(context, BrBaseActivity.LOG_TAG, "Checking update for trip ${currentTrip.id!!}")
                    // The sync result is only logged, so the type 0 broadcast for the active trip
                    // goes out whether the sync succeeded or not.
                    val updateSuccess = BrDataManager().syncTrip(context, currentTrip, true)
                    Log.i(context, BrBaseActivity.LOG_TAG, "Checked update for trip ${currentTrip.id} with result $updateSuccess")
                    if (tripId == currentTrip.id) {
                        sendBroadcastMessage(currentTrip.id!!)
                    }
                } else {
                    // check update again on next cycle.
                    Log.i(context, BrBaseActivity.LOG_TAG, "Trip ${currentTrip.id!!} "
                            + "Last checked on ${currentTrip.lastTripCheck}\n"
                            + " Wait for 6 hours to check again.\n")
                }
            }
        }
    }

    /**
     * Sends type 0 together with the trip id, so receivers can tell which trip changed.
     */
    fun sendBroadcastMessage(tripId: String) {
        var intent = Intent(TAG)
        intent.putExtra("tripId", tripId)
        intent.putExtra("type", 0)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Sends only the type code, with no trip id.
     */
    fun sendBroadcastMessage(requestValue: Int) {
        var intent = Intent(TAG)
        intent.putExtra("type", requestValue)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(context, BrBaseActivity.LOG_TAG, "Trip Sync Service Ended")
        isIntentServiceRunning = false
    }

    open fun checkNewTripInfo() {}

    open fun checkSurveyAlert() {}

    open fun checkActivityAlert(trip: Trip) {}

    open fun syncOtherFeatures() {}

    open fun syncOtherTripFeatures(trip: Trip) {}
}
