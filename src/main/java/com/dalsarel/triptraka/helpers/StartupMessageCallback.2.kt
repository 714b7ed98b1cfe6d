/*
 * Adapts a StartupResponse callback to the pair result, which receives the first element or null
 * but never the ErrorResponse.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.StartupResponse

internal class StartupMessageCallback(private val callback: ((data: StartupResponse?) -> Unit)) :
    ((Pair<StartupResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<StartupResponse, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
