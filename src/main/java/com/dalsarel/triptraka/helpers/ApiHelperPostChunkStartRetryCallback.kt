/*
 * Forwards the outcome of a chunk-start request re-sent after an error-side -32 unchanged to the
 * original callback, null included.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.PostChunkStartResponse

internal class ApiHelperPostChunkStartRetryCallback(private val callback: (Pair<PostChunkStartResponse?, ErrorResponse?>?) -> Unit) : (Pair<PostChunkStartResponse?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<PostChunkStartResponse?, ErrorResponse?>?) {
        callback.invoke(result)
    }
}
