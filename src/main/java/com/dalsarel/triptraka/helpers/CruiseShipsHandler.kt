/*
 * Resumes a suspended coroutine with the cruise ship list taken from a result pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.CruiseShip
import com.dalsarel.triptraka.models.ErrorResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class CruiseShipsHandler(
    private val cont: CancellableContinuation<List<CruiseShip>?>
): (Pair<List<CruiseShip>, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<List<CruiseShip>, ErrorResponse>?) {
        // A null pair resumes the coroutine with null, and the error half is discarded.
        cont.resume(pair?.first)
    }

}
