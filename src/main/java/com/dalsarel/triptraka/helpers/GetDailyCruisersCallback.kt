/*
 * Unwraps a daily-cruiser result pair and passes only its list to the wrapped callback. The error
 * half is dropped, and a null result passes null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.ErrorResponse

internal class GetDailyCruisersCallback(private val callback: (List<DailyCruiser>?) -> Unit)
    : (Pair<List<DailyCruiser>, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<List<DailyCruiser>, ErrorResponse>?) {
        callback(result?.first)
    }
}
