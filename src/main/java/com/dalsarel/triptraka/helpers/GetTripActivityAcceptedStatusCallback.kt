/*
 * Resumes a suspended coroutine with the WaiverStatus from a result pair, or with null, and drops
 * the error half.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.WaiverStatus
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetTripActivityAcceptedStatusCallback(private val cont: CancellableContinuation<WaiverStatus?>)
    : (Pair<WaiverStatus, ErrorResponse>?) -> Unit {
    override fun invoke(result: Pair<WaiverStatus, ErrorResponse>?) {
        // This resumes with no isActive check, so each instance must be invoked at most once,
        // because a second resume throws.
        cont.resume(result?.first)
    }
}
