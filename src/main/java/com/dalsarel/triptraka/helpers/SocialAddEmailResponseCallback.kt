/*
 * Passes a response on as a JSONObject by serialising the untyped result with Gson and parsing
 * that text back; a missing result gives null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.google.gson.Gson
import org.json.JSONObject

internal class SocialAddEmailResponseCallback(private val callback : (JSONObject?) -> Unit) : (Pair<Any?, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<Any?, ErrorResponse?>?) {
        p1?.first?.let {
            val json = JSONObject(Gson().toJson(it))
            callback(json)
        } ?: run {
            callback.invoke(null)
        }
    }
}
