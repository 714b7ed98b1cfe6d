/*
 * Passes the Weather from the pair, or null when no pair arrives, to the callback, and drops the
 * ErrorResponse.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Weather

internal class WeatherCallback(private val callback: ((data: Weather?) -> Unit)) :
    ((Pair<Weather, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<Weather, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
