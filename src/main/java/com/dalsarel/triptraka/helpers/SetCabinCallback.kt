/*
 * Forwards the untyped first element of the pair, or null for a null pair, to the callback, and
 * drops the ErrorResponse.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class SetCabinCallback(private val callback: ((data: Any?) -> Unit)) :
    ((Pair<Any, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<Any, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
