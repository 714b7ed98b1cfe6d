/*
 * Resumes a suspended coroutine with the SendOfferEmailResponse, or null, and drops the
 * ErrorResponse. There is no isActive check, so it must run at most once: resuming an already
 * resumed continuation throws IllegalStateException.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.SendOfferEmailResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SendOfferEmailContinuationCallback(private val cont: CancellableContinuation<SendOfferEmailResponse?>) :
    ((Pair<SendOfferEmailResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<SendOfferEmailResponse, ErrorResponse?>?) {
        cont.resume(p1?.first)
    }
}
