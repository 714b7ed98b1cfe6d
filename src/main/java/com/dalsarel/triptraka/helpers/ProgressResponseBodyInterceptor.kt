/*
 * Wraps every response body in a `ProgressResponseBody`, so the given listener receives download
 * progress. The parent interceptor's `intercept` runs first and produces the response, which is
 * then rebuilt with the counting body. Here the connectivity hooks return false or do nothing, and
 * subclasses may override them.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.dalsarel.triptraka.interfaces.OnAttachmentDownloadListener
import okhttp3.Interceptor
import okhttp3.Response

open class ProgressResponseBodyInterceptor(
    val progressListener: OnAttachmentDownloadListener,
    context: Context
) : NetworkConnectionInterceptor(
    context
) {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse: Response = super.intercept(chain)
        return originalResponse.newBuilder()
            .body(
                ProgressResponseBody(
                    originalResponse.body!!,
                    progressListener
                )
            )
            .build()
    }

    override fun isInternetAvailable(): Boolean {
        return false
    }

    override fun onInternetUnavailable() {}
    override fun onCacheUnavailable() {}
}
