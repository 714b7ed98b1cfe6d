/*
 * Runs two BrDataManager steps in order, each on a new instance: it checks trip sync tasks, then
 * starts the scheduled trip service. It reports success without inspecting their outcome.
 */
package com.dalsarel.triptraka.workers

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log

class TripSyncWorker(private val context: Context, private val workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {

    companion object {
        const val WORKERID = "worker_trip"
    }

    override suspend fun doWork(): Result {
        Log.d(context, "TripSyncWorkManager", "Do work in syncing trip")
        BrDataManager().checkTripSyncTask(context)
        BrDataManager().startScheduleTripService(context)
        return Result.success()
    }
}
