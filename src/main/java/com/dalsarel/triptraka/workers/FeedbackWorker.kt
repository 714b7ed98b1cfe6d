/*
 * Sends a feedback report built from the work input's message and tripId, then uploads a snapshot
 * of the app log linked to the sync id the server returns. The two API calls run in sequence, and
 * the log upload only happens once the feedback reply reports success. A non-null reply to the log
 * upload clears the stored old token through Preferences. Failures are only logged.
 */
package com.dalsarel.triptraka.workers

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences

class FeedbackWorker(private val context: Context, private val workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {

    companion object {
        const val WORKERID = "worker_feedback"
    }

    var tag:String = "FeedbackWorker"

    override suspend fun doWork(): Result {
        // Missing input keys fall back to an empty string, so the feedback request is still sent.
        val message = inputData.getString("message") ?: ""
        val tripId = inputData.getString("tripId") ?: ""
        Log.d(context, tag, "Do work in sending feedback log")
        Log.i(context, "InternalLog","Sending internal log for error $message")
        // The log is read once, before any request, and this snapshot is what logFeedback uploads
        // later.
        var _errorLog = Log.getLog(context).get()
        val _apiHelper = BrApiHelper(MainApplication.appContext())

        val result = _apiHelper.sendFeedback(
            true,
            tripId,
            message,
            10,
            true
        )
        if(result == null) {
            Log.i(context, "SendLog", "Failed to internal log. No response from the api")
        } else if(result.success != true){
            Log.i(context, "SendLog", "Failed to internal log. ${result.message}")
        } else {
            Log.i(context, "InternalLog", "Successfully sent feedback. Feedback sync id ${result.syncId!!}")

            val _apiHelper = BrApiHelper(context)
            // The syncId from the feedback reply ties the uploaded log to that feedback entry.
            val result = _apiHelper.logFeedback(tripId, _errorLog, result.syncId)
            if (result != null) {
                Log.i(context, "InternalLog", "Successfully sent error log. Force logout the user.")
                val prefs = Preferences(context)
                prefs.setOldToken(null)
            }
        }
        // Success is returned on every path, including failed sends.
        return Result.success()
    }
}
