/*
 * Converts an untyped result into a JSONObject by serializing it with Gson and parsing it back.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.google.gson.Gson
import org.json.JSONObject

internal class TripsFeatureHandler(
    private val callback: (JSONObject?) -> Unit
): (Pair<Any?, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<Any?, ErrorResponse>?) {
        if (pair?.first != null) {
            val result = JSONObject(Gson().toJson(pair.first))
            callback(result)
        } else {
            // A null pair or a null first value reports null, and the error half is dropped.
            callback(null)
        }
    }
}
