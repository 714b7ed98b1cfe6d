/*
 * Checks the result of a chunk-start request before the caller sees it. A -32 code, read from the
 * response body or from the error, triggers one re-sent request when retry is false. Any body code
 * other than "1" is broadcast as an error response and then forwarded.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.PostChunkStartResponse
import com.dalsarel.triptraka.models.TripUpdate

internal class ApiHelperPostChunkStartHandler(private val retry: Boolean,
                                              private val helper: ApiHelper,
                                              private val tripUpdate: TripUpdate,
                                              private val callback: (Pair<PostChunkStartResponse?, ErrorResponse?>?) -> Unit) : (Pair<PostChunkStartResponse?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<PostChunkStartResponse?, ErrorResponse?>?) {
        if (result?.first != null && result.first?.code == "-32" && !retry) { // invalid signature error
            Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling post chunk start.")
            helper.postChunkStart(tripUpdate, false, true, ApiHelperPostChunkStartCallback(callback))
        } else if (result?.first != null && result.first?.code != "1") {
            helper.sendConnectionBroadcast(
                NetworkStatus.ERROR_RESPONSE,
                result.first!!.message!!,
                result.first!!.code!!.toInt())
            callback.invoke(result)
        } else if (result?.first == null && result?.second != null && !retry && result.second?.code == -32) { // invalid signature error
            Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling post chunk start.")
            helper.postChunkStart(tripUpdate, false, true, ApiHelperPostChunkStartRetryCallback(callback))
        } else {
            // Reached for a body with code "1", a null result, or an error that has no -32 or
            // arrives on a retry.
            callback.invoke(result)
        }
    }
}
