/*
 * Resumes a suspended coroutine with only the response body of a food-menu download. The error
 * half is dropped, and a null result resumes with null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import kotlin.coroutines.resume

internal class DownloadFoodMenuCallback(private val cont: CancellableContinuation<ResponseBody?>)
    : (Pair<ResponseBody, ErrorResponse>?) -> Unit {
    override fun invoke(result: Pair<ResponseBody, ErrorResponse>?) {
        // The check skips resuming once the continuation is no longer active.
        if (cont.isActive) {
            cont.resume(result?.first)
        }
    }
}
