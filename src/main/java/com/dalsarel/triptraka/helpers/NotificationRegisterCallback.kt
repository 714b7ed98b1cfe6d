/*
 * Adapts a NotificationRegisterResponse callback to the pair-shaped result: invoke passes the
 * pair's first element, or null for a null pair, and drops the ErrorResponse.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.NotificationRegisterResponse

internal class NotificationRegisterCallback(private val callback: ((data: NotificationRegisterResponse?) -> Unit)) :
    ((Pair<NotificationRegisterResponse, ErrorResponse?>?) -> Unit) {

    override fun invoke(p1: Pair<NotificationRegisterResponse, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
