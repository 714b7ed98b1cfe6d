/*
 * Adapts a result pair into a string callback, passing the pair's first value, or null when no
 * pair arrives.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

internal class AboutApiVersionHandler(
    private val callback: (String?) -> Unit
) : (Pair<String, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<String, ErrorResponse>?) {
        callback(
            pair?.first
        )
    }
}
