/*
 * Passes the items of a guest-document response to the wrapped callback. A null result passes
 * null, and the error half is ignored.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.GuestDocResponse

internal class GetGuestEDocsCallback(private val callback: (List<GuestDoc>?) -> Unit)
    : (Pair<GuestDocResponse, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<GuestDocResponse, ErrorResponse>?) {
        callback(result?.first?.items)
    }
}
