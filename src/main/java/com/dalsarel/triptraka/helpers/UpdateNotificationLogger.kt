/*
 * Logs a notification registration response at info level under the base activity tag; a null
 * response is passed on as null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.models.NotificationRegisterResponse

internal class UpdateNotificationLogger(private val manager: BrDataManager) :
    (NotificationRegisterResponse?) -> Unit {
    override fun invoke(response: NotificationRegisterResponse?) {
        Log.i(manager.context, BrBaseActivity.LOG_TAG, response?.toString())
    }
}
