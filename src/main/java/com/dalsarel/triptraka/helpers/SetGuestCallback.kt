/*
 * Passes the pair's first element, or null when the pair is null, to the callback; any
 * ErrorResponse is discarded.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class SetGuestCallback(private val callback: ((data: Any?) -> Unit)) :
    ((Pair<Any, ErrorResponse?>?)-> Unit) {
    override fun invoke(p1: Pair<Any, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
