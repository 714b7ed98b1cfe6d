/*
 * Resumes a suspended coroutine with the pair's WaiverResponse, or null for a null pair. There is
 * no isActive check, so it must be invoked only once.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.WaiverResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class WaiverContinuationCallback(private val cont: CancellableContinuation<WaiverResponse?>) :
    ((Pair<WaiverResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<WaiverResponse, ErrorResponse?>?) {
        cont.resume(p1?.first)
    }
}
