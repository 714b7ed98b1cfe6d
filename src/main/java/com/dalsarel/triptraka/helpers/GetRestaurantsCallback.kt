/*
 * Resumes a suspended coroutine with the ship-restaurant list from a result pair, or with null,
 * and drops the error half.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.ShipRestaurant
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetRestaurantsCallback(private val cont: CancellableContinuation<List<ShipRestaurant>?>)
    : (Pair<List<ShipRestaurant>, ErrorResponse>?) -> Unit {
    override fun invoke(result: Pair<List<ShipRestaurant>, ErrorResponse>?) {
        // This resumes with no isActive check, so each instance must be invoked at most once,
        // because a second resume throws.
        cont.resume(result?.first)
    }
}
