/*
 * Checks the stored login token and, only when one exists and reports that it needs a refresh,
 * enqueues SyncTokenService work with an Intent. No other work is done here.
 */
package com.dalsarel.triptraka.workers

import android.content.Context
import android.content.Intent

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.services.BrSyncTripService
import com.dalsarel.triptraka.services.SyncTokenService

class TokenSyncWorker(private val context: Context, private val workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {

    companion object {
        const val WORKERID = "worker_token"
    }

    var tag: String = "TokenSyncWorker"

    override suspend fun doWork(): Result {
        Log.d(context, tag, "Do work in token syncing")

        val prefs: Preferences = Preferences(context)
        var token: TokenLogin? = prefs.token
        // A null token skips the refresh, as does a token whose needsRefresh() returns false.
        if(token != null && token.needsRefresh()) {
            val i = Intent(context, BrSyncTripService::class.java)
            SyncTokenService.enqueueWork(context, i)
        }
        // Success is returned whether or not a refresh was enqueued.
        return Result.success()
    }
}
