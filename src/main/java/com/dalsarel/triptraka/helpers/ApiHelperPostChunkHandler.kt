/*
 * Checks the result of posting one chunk of a trip update. Error code -32 on a first attempt
 * re-posts the same chunk index and update once, with the retry flag set. Every other result, null
 * included, goes straight to the caller.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.PostChunkResponse
import com.dalsarel.triptraka.models.TripUpdate

internal class ApiHelperPostChunkHandler(private val retry: Boolean,
                                         private val helper: ApiHelper,
                                         private val chunkIndex: Int,
                                         private val tripUpdate: TripUpdate,
                                         private val callback: (Pair<PostChunkResponse?, ErrorResponse?>?) -> Unit) : (Pair<PostChunkResponse?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<PostChunkResponse?, ErrorResponse?>?) {
        // A null result or a null error code never equals -32, so it is forwarded.
        if (result?.second?.code == -32 && !retry) { // invalid signature error
            Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling delete tripupdate")
            helper.postChunk(chunkIndex, tripUpdate, true, ApiHelperPostChunkCallback(callback))
        } else {
            callback.invoke(result)
        }
    }
}
