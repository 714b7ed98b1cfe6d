package com.dalsarel.triptraka.activities

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Runnable delegate that resumes the waiver dialog continuation on the select activity page with true.
 */
internal class WaiverAckRunnable(private val cont: CancellableContinuation<Boolean>) : Runnable {
    override fun run() {
        // Run at most once, because a second resume throws IllegalStateException.
        cont.resume(true)
    }
}
