/*
 * Passes the notifications from a result pair to the callback, or null without a pair, ignoring
 * the error half.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Notifications

internal class NotificationsHandler(
    private val callback: (Notifications?) -> Unit
) : (Pair<Notifications, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<Notifications, ErrorResponse>?) {
        callback(pair?.first)
    }

}
