/*
 * Turns an HTTP response into the caller's (body, error) pair. A 404 or a non-JSON error body
 * yields an ErrorResponse built from the HTTP status message, and other error bodies are parsed as
 * JSON. Token codes -91 and -92 may instead refresh the account or re-send the call held in the
 * shared holder. In that case the new call's result reaches the caller through a wrapper.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import java.util.Date
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

internal class ApiHelperPerformCallResponseHandler(private val isBackground: Boolean,
                                                   private val timeout: Long,
                                                   private val helper: ApiHelper,
                                                   private val start: Long,
                                                   private val call: Call<*>,
                                                   private val callback: (Pair<Any?, ErrorResponse?>?) -> Unit,
                                                   private val callToExecute: Ref.ObjectRef<Call<*>>,
                                                   private val retryCount: Int,
                                                   private val isShowInternetError: Boolean) : (Response<*>) -> Unit {
    override fun invoke(response: Response<*>) {
        if (response.isSuccessful) { // request is successful
            // Only a foreground call with timeout 7500, as the failure handler's retry uses,
            // announces CONNECTED.
            if (!isBackground && timeout == 7500L) { // set the connection status into CONNECTED if request is successful from the last timeout
                helper.sendConnectionBroadcast(NetworkStatus.CONNECTED)
            }

            val end = Date().time
            Log.d(
                helper.context,
                helper.tag,
                "Response Received after ${end - start}ms for ${call.request().url}"
            )
            callback.invoke(Pair(response.body(), null)) // success response and there is no error, then notify the caller
        } else {
            // This path never reads errorBody, so the error carries only the status message.
            if (response.code() == 404) { // not found, there is no error body to parse, then notify the caller
                Log.e(helper.context, "ApiError", response.message())
                val error = ErrorResponse(false, response.message())
                callback.invoke(Pair(null, error))
            } else {
                var errorStr = response.errorBody()!!.string().toString()

                Log.i(helper.context, helper.tag, "Error $errorStr for ${call.request().url}")

                try {
                    val errBody = JSONObject(errorStr)
                    val error = ErrorResponse(errBody)

                    // A Retrofit call runs only once, so an executed one is swapped for a clone
                    // before any re-send below.
                    if (callToExecute.element.isExecuted) {
                        callToExecute.element = callToExecute.element.clone()
                    }

                    if (error.code == -91 || error.code == -92) { // Token expired and the maximum retry is 2
                        // The count covers plain re-sends only: the first try is 0, then 1 and 2.
                        // A third token error that needs no refresh falls through to the report
                        // below, and the refresh path restarts the count at 0.
                        if (retryCount < 2) { // get the stored token
                            Log.i(helper.context, helper.tag, "Token Expired")
                            val user = Preferences(helper.context).token

                            if (user != null) {
                                if (user.needsRefresh()) { // do the call account refresh
                                    Log.i(helper.context, helper.tag, "Refreshing Token")

                                    // get() blocks this thread until the refresh completes.
                                    var result = helper.accountRefresh(false).get()

                                    if (result as Boolean) { // if the refresh succeeded, then perform the call again with new jwt
                                        // Timeout 3000 lets a failure of this re-send still earn
                                        // the longer-timeout retry.
                                        helper.performCall(callToExecute.element,
                                            isShowInternetError,
                                            isBackground,
                                            3000,
                                            0,
                                            ApiHelperPerformCallRefreshCallback(callback))
                                        return
                                    } else {
                                        // A failed refresh is broadcast with the server's code
                                        // (the -92 alert ends the session); the caller gets null.
                                        helper.sendConnectionBroadcast(NetworkStatus.ERROR_RESPONSE, error.message, error.code!!)
                                        callback.invoke(null)
                                    }
                                } else { // do the call again with passed JWT to the header
                                    Log.i(helper.context, helper.tag, "Perform call again with the new token Retry: ${retryCount}")
                                    // No refresh is needed, so the same request is re-sent with
                                    // the count raised by one.
                                    helper.performCall(callToExecute.element,
                                        isShowInternetError,
                                        isBackground,
                                        3000,
                                        retryCount + 1,
                                        ApiHelperPerformCallTokenRetryCallback(callback))
                                    return
                                }
                            } else {
                                // Without a stored token nothing can be re-sent, so the caller
                                // gets null and nothing is broadcast.
                                callback.invoke(null)
                            }

                            // Reached after the caller got null from a missing token or a failed
                            // refresh.
                            return
                        }
                    }

                    // Non-token errors, and token errors past the retry limit, end here; the
                    // caller is told whether or not the broadcast is sent.
                    if (isShowInternetError) {
                        helper.sendConnectionBroadcast(NetworkStatus.ERROR_RESPONSE, error.message, error.code!!, error.messageId)
                    }

                    // Retrofit's body() is null for an unsuccessful response, so the first half is
                    // null here.
                    callback.invoke(Pair(response.body(), error))
                }
                catch (e: JSONException) {
                    // An error body that is not a JSON object is reported like a 404, from the
                    // status message.
                    Log.e(helper.context, helper.tag, "Error in converting json format $errorStr", e)
                    val error = ErrorResponse(false, response.message())
                    callback.invoke(Pair(null, error))
                }
            }
        }
    }
}
