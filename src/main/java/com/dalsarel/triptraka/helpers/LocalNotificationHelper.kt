/*
 * Posts a high-priority notification that opens SplashPage when tapped and carries a trip id plus
 * one type-specific id. The intent, the pending intent, the channel and the notification are built
 * in that order inside one companion function. A single uptime-derived number is both the
 * pending-intent request code and the notification id.
 */
package com.dalsarel.triptraka.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.activities.SplashPage

class LocalNotificationHelper {
    companion object {
        fun sendNotification(context: Context, title: String, messageBody: String, tripId: String, subId: String, type:Int = 1) {
            Log.d(context, "LocalNotify", "$title - $messageBody - $tripId")

            val intent = Intent(context, SplashPage::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("tripId", tripId)
            // type picks the extra's key: 1 surveyId (the default), 2 activityId, 3 tripInfoId, 4
            // dailyCruiserId; any other value adds only tripId.
            if (type == 1) {
                intent.putExtra("surveyId", subId)
            } else if (type == 2) {
                intent.putExtra("activityId", subId)
            } else if (type == 3) {
                intent.putExtra("tripInfoId", subId)
            } else if (type == 4) {
                intent.putExtra("dailyCruiserId", subId)
            }

            // A fresh request code per call stops FLAG_UPDATE_CURRENT from overwriting the extras
            // of an earlier notification's pending intent. Reusing the code in notify shows each
            // call as a separate notification.
            val requestCode = SystemClock.uptimeMillis().toInt()
            val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // android oreo or above needs Notification Channel
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The channel id is subId, so each distinct subId gets its own channel. Re-creating an
            // existing channel does not change its importance or vibration.
            val notificationChannel = NotificationChannel(subId, "amacruiser", importance)
            notificationChannel.description = messageBody
            notificationChannel.lightColor = ContextCompat.getColor(context, R.color.colorPrimary)
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(notificationChannel)

            // setChannelId(subId) below replaces the channel id given here, so the notification
            // goes to the channel created above.
            val notificationBuilder = NotificationCompat.Builder(context, "amacruiser")
            notificationBuilder
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(messageBody))
                .setSmallIcon(R.drawable.notif_icon)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setChannelId(subId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

            notificationManager.notify(requestCode, notificationBuilder.build())
        }
    }
}
