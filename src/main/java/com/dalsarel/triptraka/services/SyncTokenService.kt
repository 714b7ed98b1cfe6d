/*
 * Runs an account refresh as background work queued through JobIntentService. Callers use
 * enqueueWork, which always submits under the same job id, so queued intents are handled one after
 * another; onCreate builds the ApiHelper that onHandleWork then uses.
 */
package com.dalsarel.triptraka.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log

open class SyncTokenService : JobIntentService() {
    private var apiHelper: ApiHelper? = null
    private var brDataManager: BrDataManager? = null

    companion object {
        private const val JOB_ID = 1020
        const val TAG = "broadcast.token.service"

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, SyncTokenService::class.java, JOB_ID, work)
        }
    }

    override fun onCreate() {
        super.onCreate()

        apiHelper = ApiHelper(this)

        Log.i(this, BrBaseActivity.LOG_TAG, "Token Sync Service Starts")
    }

    override fun onHandleWork(intent: Intent) {
        // onHandleWork runs off the main thread, so blocking on get() is allowed; a false result
        // ends the work without logging.
        if(apiHelper!!.accountRefresh().get() as Boolean) {
            Log.d(this, "RefreshTokenService", "Token updated by the service")
        }
    }
}
