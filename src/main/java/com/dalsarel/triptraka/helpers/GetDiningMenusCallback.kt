/*
 * Resumes a suspended coroutine with the dining-menu list from a result pair, or with null, and
 * drops the error half.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.DiningMenu
import com.dalsarel.triptraka.models.ErrorResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetDiningMenusCallback(private val cont: CancellableContinuation<List<DiningMenu>?>)
    : (Pair<List<DiningMenu>, ErrorResponse>?) -> Unit {
    override fun invoke(result: Pair<List<DiningMenu>, ErrorResponse>?) {
        // This resumes with no isActive check, so each instance must be invoked at most once,
        // because a second resume throws.
        cont.resume(result?.first)
    }
}
