package com.dalsarel.triptraka.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.NetworkStatus
import com.dalsarel.triptraka.helpers.Preferences
import java.util.Date
import org.jetbrains.anko.doAsync

class SchedulerSetupReceiver: BroadcastReceiver() {
    companion object {
        private const val APP_TAG = "TRIPTRAKA_SERVICE"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // The pings can take ten seconds, so the work runs off the main thread while the
        // broadcast is kept alive.
        val pendingResult = goAsync()
        doAsync {
        
            val preferences = Preferences(ctx)
        
            // Fall back timer
            val fallBackMills = preferences.scheduleCheckTimerMillis

            // Ping once, and retry with a longer timeout if not connected
            val firstNetworkStatus = ApiHelper(ctx)
                                        .pingConnection(3000).get() as NetworkStatus

            val networkStatus = if(firstNetworkStatus != NetworkStatus.CONNECTED)
                ApiHelper(ctx).pingConnection(7500).get() as NetworkStatus
            else 
                firstNetworkStatus

            // Used only for the log line, e.g. 120000 ms gives 2 mins.
            val fallBackMin = fallBackMills / 1000 / 60
            val isConnected = (networkStatus == NetworkStatus.CONNECTED)

            Log.i(ctx, BrBaseActivity.LOG_TAG, "\nSchedule starts ${Date()}. Connected: $isConnected, Time: $fallBackMin mins\n")

            // if network is connected sync data
            if(isConnected) {

                // A successful ping resets the back-off to one minute.
                preferences.scheduleCheckTimerMillis = 60000

                BrDataManager().checkSyncTask()

            } else {

                // Back-off grows only while the timer is at or under the limit. For example, 60000
                // doubles to 120000 and then 240000. With fast trip sync on, 60000 becomes 66000. The
                // last step can pass the limit, e.g. 3600000 becomes 7200000, and after that it stops
                // growing.
                if(fallBackMills <= MAX_MILL_LIMIT) {
                    /** Increase timer by 6 seconds if fast trip sync is on, otherwise double it */
                    val increase = if(preferences.fastTripSync) fallBackMills + 6000 else fallBackMills * 2
                    preferences.scheduleCheckTimerMillis = increase
                }

                Log.i(ctx, BrBaseActivity.LOG_TAG, "\nSchedule restart ${Date()}. Failed to connect")
            }
            pendingResult?.finish()
        }
    }

    /**
     * 60000 * 60 = 3600000 ms, one hour.
     */
    val MAX_MILL_LIMIT: Int = 60000 * 60
}
