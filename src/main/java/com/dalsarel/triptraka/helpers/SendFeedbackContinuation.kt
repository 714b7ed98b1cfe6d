/*
 * Resumes a suspended coroutine with the SuccessResult from a result-and-error pair so the caller
 * can await it; on an error or a null pair it resumes with null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SuccessResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SendFeedbackContinuation(private val cont: CancellableContinuation<SuccessResult?>) :
    (Pair<SuccessResult?, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<SuccessResult?, ErrorResponse?>?) {
        cont.resume(p1?.first)
    }
}
