/*
 * Unwraps a cruise-info result pair and passes only its list to the wrapped callback. The error
 * half is dropped, and a null result passes null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.ErrorResponse

internal class GetCruiseInfosCallback(private val callback: (List<CruiseInfo>?) -> Unit)
    : (Pair<List<CruiseInfo>, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<List<CruiseInfo>, ErrorResponse>?) {
        callback(result?.first)
    }
}
