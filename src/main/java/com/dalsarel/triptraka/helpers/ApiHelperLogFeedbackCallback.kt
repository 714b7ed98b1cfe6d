/*
 * Resumes a suspended coroutine with the success half of a callback result; a null result resumes
 * it with null, and the error half is dropped.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SuccessResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ApiHelperLogFeedbackCallback(private val cont: CancellableContinuation<SuccessResult?>) : (Pair<SuccessResult, ErrorResponse>?) -> Unit {
    override fun invoke(result: Pair<SuccessResult, ErrorResponse>?) {
        cont.resume(result?.first)
    }
}
