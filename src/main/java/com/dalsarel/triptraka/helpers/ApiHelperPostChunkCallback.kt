/*
 * Forwards the outcome of a re-sent chunk post, a chunk response and error pair or null, unchanged
 * to the original callback.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.PostChunkResponse

internal class ApiHelperPostChunkCallback(private val callback: (Pair<PostChunkResponse?, ErrorResponse?>?) -> Unit) : (Pair<PostChunkResponse?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<PostChunkResponse?, ErrorResponse?>?) {
        callback.invoke(result)
    }
}
