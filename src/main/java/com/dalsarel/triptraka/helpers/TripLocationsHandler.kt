/*
 * Converts an untyped result into a JSONObject by serializing it with Gson, then passes it on with
 * the error half.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.google.gson.Gson
import org.json.JSONObject

internal class TripLocationsHandler(
    private val callback: (JSONObject?, ErrorResponse?) -> Unit
): (Pair<Any?, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<Any?, ErrorResponse>?) {
        if (pair?.first != null) {
            val result = JSONObject(Gson().toJson(pair.first))
            callback(result, pair.second)
        } else {
            // With no result, the error is still forwarded; it is null only when the pair itself
            // is null.
            callback(null, pair?.second)
        }
    }
}
