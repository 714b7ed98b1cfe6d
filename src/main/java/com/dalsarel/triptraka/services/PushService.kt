/*
 * Receives Firebase Cloud Messaging pushes and turns each data message into a system notification
 * that opens SplashPage. A data message also starts a sync of non-archived notifications, whose
 * callback recounts unread items, stores that number on MainApplication and asks the foreground
 * BaseActivity to refresh its badge. onNewToken stores each new registration token in
 * BrPreferences. The shared counter gives every posted notification its own id and PendingIntent
 * request code.
 */
package com.dalsarel.triptraka.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseActivity
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.activities.SplashPage
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.runOnUiThread

class PushService : FirebaseMessagingService() {
    private val TAG = "PUSH_SERVICE"
    companion object {
        /**
         * Shared by every instance in the process and back to 0 when the process restarts; serves
         * as both notification id and request code, so posts 0, 1, 2 do not replace one another.
         */
        private var count = 0
    }
    /**
     * One string serves as both the channel id and its visible name.
     */
    private var notificationChannel = "Triptraka";

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val data = remoteMessage.data

        // An empty data map means nothing is synced or posted.
        if(!data.isEmpty()) {

            // The sync runs alongside the posting below; the notification text comes from the push
            // itself, not from the synced list.
            BrDataManager().syncNotifications(isArchived = false) { notifications ->
                Log.d(this, TAG, "Syncing notification count ${notifications.size}")

                // The unread count is read off the main thread, then the activity's badge is
                // updated back on the UI thread.
                GlobalScope.launch {
                    val unread = BrDataManager().unreadNotification()
                    MainApplication.instance!!.setNotificationCount(unread.size)
                    runOnUiThread{
                        (MainApplication.instance?.currentActivity as? BaseActivity)?.setNotificationCount()
                    }
                }
            }

            Log.d(this, TAG, remoteMessage.toString())

            // Get message data
            val title        = remoteMessage.data["title"]
            val messageBody  = remoteMessage.data["message"]
            val id           = remoteMessage.data["id"]

            // Check values are null
            val notifTitle = if(title.isNullOrEmpty()) "" else title
            val notifBody  = if(messageBody.isNullOrEmpty()) "" else messageBody
            val notifId    = if(id.isNullOrEmpty()) "" else id

            // Show notification
            sendNotification(notifTitle, notifBody, notifId)
            Log.i(this, TAG, "New notification received with message: "+ messageBody +". Reload notification list")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(this, BrBaseActivity.LOG_TAG, "FCM Token: "+ token)
        // The token is only stored here; nothing in this method sends it to a server.
        BrPreferences(MainApplication.appContext()).deviceToken = token
    }

    private fun sendNotification(title: String, messageBody: String, notificationId: String) {

        val intent = Intent(applicationContext, SplashPage::class.java)

        // If SplashPage is already in the task, the activities above it are closed instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notif_id", notificationId)

        // A distinct request code per post keeps each PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's notif_id; FLAG_ONE_SHOT
        // lets each fire once.
        val pendingIntent  = PendingIntent.getActivity(this, count, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val defaultSoundURI  = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager  = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Built on every post and shadows the field; registering an id that already exists does
        // not create a second channel.
        val notificationChannel  = NotificationChannel(this.notificationChannel, this.notificationChannel, NotificationManager.IMPORTANCE_LOW)

        notificationChannel.description = messageBody
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = ContextCompat.getColor(this, R.color.colorPrimary)
        notificationChannel.enableVibration(true)
        // The first value is the delay before vibrating, then on and off durations in milliseconds
        // alternate.
        notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

        notificationManager.createNotificationChannel(notificationChannel)

        val builder = NotificationCompat.Builder(this, this.notificationChannel)

        builder.setContentTitle(title)
            .setContentText(messageBody)
            .setSmallIcon(R.drawable.notif_icon)
            .setAutoCancel(true)
            .setSound(defaultSoundURI)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setContentIntent(pendingIntent)
            .setChannelId(this.notificationChannel)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        notificationManager.notify(count, builder.build())
        // Incremented only after notify, so the id and the request code above share one value.
        count++
    }
}
