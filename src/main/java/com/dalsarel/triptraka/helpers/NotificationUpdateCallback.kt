/*
 * Passes the pair's NotificationRegisterResponse, or null when no pair arrives, to the callback;
 * the ErrorResponse is never passed on.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.NotificationRegisterResponse

internal class NotificationUpdateCallback(private val callback: ((data: NotificationRegisterResponse?) -> Unit)) :
    ((Pair<NotificationRegisterResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<NotificationRegisterResponse, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
