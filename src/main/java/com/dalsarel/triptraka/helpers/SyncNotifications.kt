/*
 * Passes the received notification items to the callback, or falls back to the notifications
 * stored through AccountRepository when none were received.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.Notifications

internal suspend fun syncNotifications(
    notifications: Notifications?,
    manager: DataManager,
    callback: (List<NotificationItem>) -> Unit
) {
    callback(if (notifications != null) notifications.items!! else AccountRepository(manager.context).getNotifications())
}
