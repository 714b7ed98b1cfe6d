/*
 * Hands only the StartupResponse from a result-and-error pair to the wrapped callback, drops the
 * error, and passes null for a null pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.StartupResponse

internal class StartupMessageCallback(private val callback: (StartupResponse?) -> Unit) :
    (Pair<StartupResponse?, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<StartupResponse?, ErrorResponse?>?) {
        callback(p1?.first)
    }
}
