/*
 * Forwards the result of a call re-issued after an account refresh unchanged to the original
 * callback.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class ApiHelperPerformCallRefreshCallback(private val callback: (Pair<Any?, ErrorResponse?>?) -> Unit) : (Pair<Any?, ErrorResponse?>?) -> Unit {
    override fun invoke(result: Pair<Any?, ErrorResponse?>?) {
        callback.invoke(result)
    }
}
