/*
 * Unwraps the cruise line list from a result pair and hands it to the callback; the ErrorResponse
 * half is never read.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.CruiseLine
import com.dalsarel.triptraka.models.ErrorResponse

internal class CruiseLinesHandler(
    private val callback: (List<CruiseLine>?) -> Unit
): (Pair<List<CruiseLine>, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<List<CruiseLine>, ErrorResponse>?) {
        callback(pair?.first)
    }

}
