/*
 * Passes the feature content from a result pair to the callback, or null without a pair, ignoring
 * the error half.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.FeaturesContent

internal class FeatureContentHandler(
    private val callback: (FeaturesContent?) -> Unit
): (Pair<FeaturesContent, ErrorResponse>?) -> Unit {

    override fun invoke(pair: Pair<FeaturesContent, ErrorResponse>?) {
        callback(pair?.first)
    }

}
