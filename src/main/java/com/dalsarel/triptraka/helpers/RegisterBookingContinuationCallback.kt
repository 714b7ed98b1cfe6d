/*
 * Resumes a suspended coroutine with the pair's RegisterBookingResponse, or null, and discards the
 * ErrorResponse. The isActive check skips the resume once the continuation is cancelled or already
 * resumed, so a second invoke does nothing.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.RegisterBookingResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RegisterBookingContinuationCallback(private val cont: CancellableContinuation<RegisterBookingResponse?>) :
    ((Pair<RegisterBookingResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<RegisterBookingResponse, ErrorResponse?>?) {
        if (cont.isActive) {
            cont.resume(p1?.first)
        }
    }
}
