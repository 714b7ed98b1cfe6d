/*
 * Resumes a suspended coroutine with the departure date list taken from a result pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.DepartureDate
import com.dalsarel.triptraka.models.ErrorResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class DepartureDatesHandler(
    private val cont: CancellableContinuation<List<DepartureDate>?>
): (Pair<List<DepartureDate>, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<List<DepartureDate>, ErrorResponse>?) {
        // A null pair resumes the coroutine with null; the ErrorResponse half is never passed on.
        cont.resume(pair?.first)
    }

}
