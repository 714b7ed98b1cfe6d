package com.dalsarel.triptraka.workers

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkerParameters

import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.NetworkStatus
import com.dalsarel.triptraka.helpers.Preferences

import java.util.Date

class TripUpdateSyncWorker(private val context: Context, private val workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {

    companion object {
        const val WORKERID = "worker_tripupdate"
    }

    var tag: String = "TripUpdateWorker"
    /**
     * One hour in milliseconds (3,600,000), the point past which the offline delay stops growing.
     */
    private val MAX_MILL_LIMIT = 60 * 60 * 1000

    override suspend fun doWork(): Result {
        Log.d(context, tag, "Do work in tripupdate syncing")

        val _pref = Preferences(context)
        var scheduleTimer = _pref.scheduleCheckTimerMillis

        var networkStatus: NetworkStatus? = ApiHelper(context).pingConnection(3000).get()
        if (networkStatus != NetworkStatus.CONNECTED) {
            // A second, longer ping runs only if the first fails; a null status counts as offline.
            networkStatus = ApiHelper(context).pingConnection(7500).get()
        }

        Log.i(context, BrBaseActivity.LOG_TAG , "\n" +
                "Schedule starts ${Date()}. Connected: ${networkStatus == NetworkStatus.CONNECTED}, Time: ${scheduleTimer / 1000 / 60} mins" +
                "\n")

        //this must fire on any situation (per running time given by schedule time)
        if(networkStatus == NetworkStatus.CONNECTED) {

            //if connected, reset the schedule delay
            _pref.scheduleCheckTimerMillis = 60 * 1000 //set 1 min

            //check for pending sync tasks
            BrDataManager().checkSyncTask(context)

        } else { //if not connected. increase time delay then re-fire the service --- loop until max limit

            //increase offline schedule delay while under the limit
            if (scheduleTimer <= MAX_MILL_LIMIT) {
                // The check is <=, so the timer can pass the limit once. Doubling from the 1 min
                // reset gives 1, 2, 4 … 32, then 64 min, where it stays.
                if (_pref.fastTripSync) {
                    // At 6000 ms per offline run, the delay needs 591 runs to pass the hour from
                    // the 1 min reset.
                    scheduleTimer += 6000 //increment 0.1 mins
                } else {
                    scheduleTimer *= 2 //double the time
                }
                _pref.scheduleCheckTimerMillis = scheduleTimer
            }

            Log.i(context, BrBaseActivity.LOG_TAG , "\n" +
                    "Schedule restart ${Date()}. Failed to connect")
            // The service restarts on every offline run, even once the delay has stopped growing.
            // KEEP would drop the request while this run is still RUNNING, so it is appended.
            BrDataManager().startScheduleService(context, ExistingWorkPolicy.APPEND_OR_REPLACE)
        }

        return Result.success()
    }
}
