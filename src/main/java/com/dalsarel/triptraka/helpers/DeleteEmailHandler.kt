/*
 * Passes only the first element of the result pair to the callback and drops the ErrorResponse; a
 * null result yields null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

class DeleteEmailHandler(private val callback: (Any?) -> Unit) : Function1<Pair<Any?, ErrorResponse>?, Unit> {

    override fun invoke(result: Pair<Any?, ErrorResponse>?) {
        callback(result?.first)
    }
}
