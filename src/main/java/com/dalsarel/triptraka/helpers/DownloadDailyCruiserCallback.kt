/*
 * Bridges a callback-style daily-cruiser download into a suspended coroutine by resuming the
 * stored continuation with the received pair, or null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import kotlin.coroutines.resume

internal class DownloadDailyCruiserCallback(private val cont: CancellableContinuation<Pair<ResponseBody, ErrorResponse>?>)
    : (Pair<ResponseBody, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<ResponseBody, ErrorResponse>?) {
        // The check skips resuming once the continuation has been cancelled or already completed.
        if (cont.isActive) {
            cont.resume(result)
        }
    }
}
