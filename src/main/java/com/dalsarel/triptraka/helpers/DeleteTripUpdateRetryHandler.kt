/*
 * Handles a delete result by retrying at most once. On error code -32 while retry is false, it
 * calls helper.deleteTripUpdate again with retry = true. Otherwise it hands only the first
 * element, or null, to the callback. For example, a first call gets -32 and repeats, and the
 * repeated call reports its result to the callback without any further retry.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

class DeleteTripUpdateRetryHandler(private val retry: Boolean, private val helper: ApiHelper, private val id: Int, private val callback: (Any?) -> Unit): Function1<Pair<Any?, ErrorResponse>?, Unit> {
    override fun invoke(result: Pair<Any?, ErrorResponse>?) {
        // -32: invalid signature, retried once
        if(result?.second?.code == -32 && !retry) {
            Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling delete tripupdate")
            helper.deleteTripUpdate(id, retry = true, callback = DeleteTripUpdateHandler(callback))
        }
        else {
            callback(result?.first)
        }
    }
}
