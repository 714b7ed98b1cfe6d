/*
 * Resumes a waiting coroutine with a url string read out of an untyped result.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.google.gson.Gson
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

internal class ForgotPasswordHandler(
    private val cont: CancellableContinuation<String?>
) : (Pair<Any?, ErrorResponse>?) -> Unit {
    override fun invoke(pair: Pair<Any?, ErrorResponse>?) {
        if (pair == null) {
            cont.resume(null)
            return
        }

        // The whole pair is serialized so its first value appears under the key "first".
        val resJson = Gson().toJson(pair)
        // A missing "first" object yields null.
        val url = JSONObject(resJson).optJSONObject("first")?.optString("url")
        cont.resume(url)
    }
}
