/*
 * Behaves the same as RegisterBookingContinuationCallback: the coroutine resumes with the pair's
 * first element or null, and only while the continuation is still active, so repeated or late
 * invokes are ignored.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.RegisterBookingResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RegisterBookingContinuationCallbackAlt(private val cont: CancellableContinuation<RegisterBookingResponse?>) :
    ((Pair<RegisterBookingResponse, ErrorResponse?>?) -> Unit) {
        override fun invoke(p1: Pair<RegisterBookingResponse, ErrorResponse?>?) {
            if (cont.isActive) {
                cont.resume(p1?.first)
            }
        }
}
