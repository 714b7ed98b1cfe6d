/*
 * Resumes the waiting coroutine with the WaiverStatus from the pair, or null, and drops the
 * ErrorResponse. A second invoke would throw, because the continuation is already resumed.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.WaiverStatus
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class WaiverStatusContinuationCallback(private val cont: CancellableContinuation<WaiverStatus?>) :
    ((Pair<WaiverStatus, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<WaiverStatus, ErrorResponse?>?) {
        cont.resume(p1?.first)
    }
}
