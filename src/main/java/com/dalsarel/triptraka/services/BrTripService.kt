/*
 * Extends TtTripService with two checks that sync new cruise information or new daily cruisers for
 * a trip in a background coroutine. For each item in the second element of the sync result, each
 * check sends a local broadcast and posts a local notification. Both checks return before syncing
 * when the feature has no notification message. Callers do not wait for the coroutine, so they
 * return before any sync finishes.
 */
package com.dalsarel.triptraka.services

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.LocalNotificationHelper
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.Trip

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BrTripService(context: Context) : TtTripService(context) {

    override fun checkNewTripInfo(tripId: String, feature: FeatureButtonItem) {
        // Without a message nothing is synced at all, not just left un-notified.
        val tripInfoMessage = feature.notificationMessage ?: return

        GlobalScope.launch {
            // A null sync result ends the coroutine quietly; the first element of the pair is not
            // used here.
            val infos = BrDataManager().syncCruiseInfo(tripId) ?: return@launch

            infos.second.forEach { info ->
                Log.i(context, "CruiseInformation", "Sending notification for new cruise information.")
                // One broadcast per new item, so three new items give three identical broadcasts.
                val i = Intent("broadcast.newcruiseinfo.service")
                LocalBroadcastManager.getInstance(context).sendBroadcast(i)
                LocalNotificationHelper.sendNotification(
                    context,
                    "Cruise Information",
                    tripInfoMessage,
                    tripId,
                    info.id!!,
                    3)
            }
        }
    }

    fun checkNewDailyCruisers(trip: Trip, feature: FeatureButtonItem) {
        // Ended trips are skipped before the message is even read.
        if (trip.isTripEnnded()) { return }
        val dcMessage = feature.notificationMessage ?: return

        GlobalScope.launch {
            val dcruisers = BrDataManager().syncDailyCruisers(trip.id!!) ?: return@launch

            dcruisers.second.forEach { dc ->
                Log.i(context, "DailyCruiser", "Sending notification for new daily cruisers.")
                val i = Intent("broadcast.newdailycruiser.service")
                LocalBroadcastManager.getInstance(context).sendBroadcast(i)
                LocalNotificationHelper.sendNotification(
                    context,
                    "Daily Cruiser - " + dc.readableDate,
                    dcMessage,
                    trip.id,
                    dc.id!!,
                    4)
            }
        }
    }
}
