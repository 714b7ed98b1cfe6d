/*
 * Resumes a suspended coroutine with whatever weather the callback receives, null included; a call
 * after the coroutine was cancelled or resumed changes nothing.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.Weather
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class WeatherContinuationCallback(private val cont: CancellableContinuation<Weather?>) :
    (Weather?) -> Unit {
    override fun invoke(weather: Weather?) {
    // Guards against resuming a cancelled or already-resumed continuation.
    if(cont.isActive) {
        cont.resume(weather)
    }
}
}
