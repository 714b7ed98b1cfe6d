/*
 * Handles a call that failed with no HTTP response. A foreground call made with timeout 3000 whose
 * error message mentions a timeout or a failed connect is cloned and re-issued once at 7500. The
 * result of that retry reaches the caller through the retry wrapper, and any other failure hands
 * the caller null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import kotlin.jvm.internal.Ref
import retrofit2.Call

internal class ApiHelperPerformCallFailureHandler(private val helper: ApiHelper,
                                                  private val call: Call<*>,
                                                  private val timeout: Long,
                                                  private val isBackground: Boolean,
                                                  private val callToExecute: Ref.ObjectRef<Call<*>>,
                                                  private val isShowInternetError: Boolean,
                                                  private val callback: (Pair<Any?, ErrorResponse?>?) -> Unit) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        Log.e(helper.context, helper.tag, "OnFailure Request ${call.request().url} with timeout $timeout ${error?.localizedMessage} $isBackground", error)
        // A failed 7500 retry comes back here, skips this block and ends in null, so at most one
        // retry happens.
        if (!isBackground && timeout == 3000L && error != null && error.message != null) { // if error is a timeout, perform the network call again with a longer timeout
            if ((error.message!!.contains("timed out", true) || error.message!!.contains("failed to connect", true))) {
                try {
                    Log.i(helper.context, helper.tag, "** RETRY with longer timeout ${call.request().url}")

                    // A Retrofit call runs only once, so a clone replaces it in the shared holder.
                    callToExecute.element = callToExecute.element.clone()
                    helper.changeTimeout(callToExecute.element, 7500)
                    helper.performCall(callToExecute.element,
                        isShowInternetError,
                        isBackground,
                        7500,
                        0,
                        ApiHelperPerformCallFailureRetryCallback(callback))
                } finally {
                    // CONNECTING is sent once performCall returns, or if it throws.
                    helper.sendConnectionBroadcast(NetworkStatus.CONNECTING)
                }

                return
            }
        }

        // this is not a background call, so report the connection status as TIMEOUT
        if (!isBackground && isShowInternetError) {
            // Sent for any failure that was not retried, not just timeouts.
            helper.sendConnectionBroadcast(NetworkStatus.TIMEOUT)
        }

        callback.invoke(null) // network call is failed with empty result and notify the caller
    }
}
