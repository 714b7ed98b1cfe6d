/*
 * Hands the caller only the response body, or null if no result arrived; any ErrorResponse is
 * dropped.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class ApiHelperResendVerificationCallback(private val callback: (Any?) -> Unit) : (Pair<Any?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<Any?, ErrorResponse?>?) {
        callback.invoke(result?.first)
    }
}
