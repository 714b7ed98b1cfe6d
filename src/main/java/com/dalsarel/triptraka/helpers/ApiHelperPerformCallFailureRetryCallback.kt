/*
 * Passes the result of the longer-timeout retry straight through to the original caller's
 * callback, null included.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class ApiHelperPerformCallFailureRetryCallback(private val callback: (Pair<Any?, ErrorResponse?>?) -> Unit) : (Pair<Any?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<Any?, ErrorResponse?>?) {
        callback.invoke(result)
    }
}
