/*
 * Passes the FAQ data from a result pair to the callback, or null without a pair.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.FaqsData

internal class FaqsHandler(
    private val callback: (FaqsData?) -> Unit
): (Pair<FaqsData, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<FaqsData, ErrorResponse>?) {
        callback(pair?.first)
    }

}
