/*
 * Forwards the whole result pair, including its ErrorResponse, or null, unchanged to the wrapped
 * callback.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

class ConfirmTripHandler(private val callback: (Pair<Any?, ErrorResponse>?) -> Unit): Function1<Pair<Any?, ErrorResponse>?, Unit> {

    override fun invoke(result: Pair<Any?, ErrorResponse>?) {
        callback(result)
    }
}
