/*
 * Unwraps a POI-map result pair and passes its ArrayList, typed as a List, to the wrapped
 * callback. A null result passes null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.POIMapResult

internal class GetPOIMapsCallback(private val callback: (List<POIMapResult>?) -> Unit)
    : (Pair<ArrayList<POIMapResult>, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<ArrayList<POIMapResult>, ErrorResponse>?) {
        callback(result?.first)
    }
}
