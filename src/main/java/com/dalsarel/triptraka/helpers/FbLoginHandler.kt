/*
 * Forwards the TokenLogin and ErrorResponse pair, or null, unchanged to the wrapped callback,
 * leaving all checks to the caller.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.TokenLogin

class FbLoginHandler(private val callback: (Pair<TokenLogin?, ErrorResponse>?) -> Unit) : Function1<Pair<TokenLogin?, ErrorResponse>?, Unit> {

    override fun invoke(result: Pair<TokenLogin?, ErrorResponse>?) {
        callback(result)
    }
}
