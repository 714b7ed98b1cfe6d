/*
 * Replaces every locally stored notification with the given ones, fetches survey questionnaires
 * for each that carries both a survey id and a trip id, then passes the repository's notification
 * list to the callback.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.Notifications

internal suspend fun BrDataManager.syncNotificationItems(
        notifications: Notifications?,
        callback: (List<NotificationItem>) -> Unit
) {
    // Clearing runs even when notifications is null, so a null or empty input leaves the store
    // empty before the callback.
    AccountRepository(context).deleteAllNotification()
    if (notifications != null) {
        notifications.items?.let { items ->
            if (items.isNotEmpty()) {
                for (notification in items) {
                    AccountRepository(context).storeNotification(notification)
                    if (notification.payLoad?.surveyId != null && notification.tripId != null) {
                        surveyQuestionnaires(notification.payLoad?.surveyId!!, notification.tripId!!)
                    }
                }
            }
        }
    }
    callback(AccountRepository(context).getNotifications())

}
