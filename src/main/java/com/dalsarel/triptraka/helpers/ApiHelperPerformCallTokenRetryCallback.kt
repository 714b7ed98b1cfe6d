/*
 * Passes the result of a call re-sent after a token error straight to the original callback, null
 * included.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class ApiHelperPerformCallTokenRetryCallback(private val callback: (Pair<Any?, ErrorResponse?>?) -> Unit) : (Pair<Any?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<Any?, ErrorResponse?>?) {
        callback.invoke(result)
    }
}
