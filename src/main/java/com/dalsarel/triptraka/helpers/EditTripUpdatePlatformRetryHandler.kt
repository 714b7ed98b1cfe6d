/*
 * Handles an edit result by retrying at most once. On error code -32 while retry is false, it
 * calls helper.editTripUpdate again with the same tripUpdate and isBackground and with retry set
 * to true. Otherwise it passes only the first element, or null, to the callback.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TripUpdate

class EditTripUpdatePlatformRetryHandler(private val retry: Boolean, private val helper: ApiHelper, private val tripUpdate: TripUpdate, private val isBackground: Boolean, private val callback: (Any?) -> Unit): Function1<Pair<Any?, ErrorResponse>?, Unit> {
    override fun invoke(result: Pair<Any?, ErrorResponse>?) {
        // -32: invalid signature, retried once
        if(result?.second?.code == -32 && !retry) {
            Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling edit tripupdate.")
            // The retried call wraps the callback in EditTripUpdatePlatformHandler, which forwards
            // its response unchanged.
            helper.editTripUpdate(tripUpdate,isBackground,true, EditTripUpdatePlatformHandler(callback))
        }
        else  {
            callback(result?.first)
        }
    }
}
