/*
 * Forwards the untyped result from a result-and-error pair, or null, to the callback and ignores
 * the error.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class UpdateAccountSettingsCallback(private val callback : (Any?) -> Unit) :
    (Pair<Any?, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<Any?, ErrorResponse?>?) {
        callback(p1?.first)
    }
}
