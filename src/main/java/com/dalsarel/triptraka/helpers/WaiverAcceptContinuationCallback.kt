/*
 * Resumes a suspended coroutine with the WaiverAcceptedResponse, or null, and drops the
 * ErrorResponse. With no isActive check, a second invoke throws IllegalStateException, so it must
 * run once.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.WaiverAcceptedResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class WaiverAcceptContinuationCallback(private val cont: CancellableContinuation<WaiverAcceptedResponse?>) :
    ((Pair<WaiverAcceptedResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<WaiverAcceptedResponse, ErrorResponse?>?) {
        cont.resume(p1?.first)
    }
}
