/*
 * Forwards a login result, a token and error pair or null, unchanged to the wrapped callback,
 * adding no handling of its own.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin

internal class ApiHelperLoginCallback(private val callback: (Pair<TokenLogin, ErrorResponse>?) -> Unit) : (Pair<TokenLogin, ErrorResponse>?) -> Unit {
    override fun invoke(result: Pair<TokenLogin, ErrorResponse>?) {
        callback.invoke(result)
    }
}
