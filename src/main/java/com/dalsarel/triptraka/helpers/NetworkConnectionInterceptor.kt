/*
 * OkHttp interceptor that prepares every outgoing request in a fixed order. It first fails fast
 * when the subclass reports no connectivity. It then adds the API key, app version and device
 * headers. When the "Has-Authentication" marker is present, it attaches a bearer token. Ping
 * requests then go straight through, while other requests can be logged and can carry a per-call
 * timeout in the internal "_TIMEOUT" header.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.os.Build
import com.dalsarel.triptraka.MainApplication
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

abstract class NetworkConnectionInterceptor(val context: Context) : Interceptor {


    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isInternetAvailable())
            // Because this is an IOException, OkHttp reports it through the call's normal failure
            // path.
            throw NoConnectivityException()

        // Yields values such as "android|13|Pixel 7": the OS release and device model joined by
        // pipes.
        val deviceinfo = "android|${Build.VERSION.RELEASE}|${Build.MODEL}"

        var request = chain.request()
            .newBuilder()
            .addHeader("Api-Key", "YOUR_API_KEY")
            .addHeader("app-ver", "6.20.591")
            .addHeader("app-device", deviceinfo)
            .build()

        val token = Preferences(context).getToken()

        // Only the presence of the marker matters. It is left on the request as sent.
        if (request.header("Has-Authentication") != null) {

            if (token != null) {
                request = request.newBuilder()
                    .addHeader("Authorization", token.bearer())
                    .build()
            }
            else {
                // Without a current token, only paths containing "/Feedback" fall back to the old
                // token. Other authenticated requests go out with no Authorization header.
                val path = request.url.encodedPath

               if (path.contains("/Feedback")) {
                    Log.d(MainApplication.appContext(),"NetworkInterceptor", "Authentication token is not available. Check if there's token available for feedback api")
                   val tokenfeedback = Preferences(MainApplication.appContext()).getOldToken()
                   Log.d(MainApplication.appContext(),"OLDTOKEN","$tokenfeedback")

                   if (tokenfeedback != null) {
                       request = request.newBuilder()
                           .addHeader("Authorization", tokenfeedback.bearer())
                           .build()
                   }
                }

            }

        }

        Log.d(MainApplication.appContext(),"REQUEST","$request")

        val path = request.url.encodedPath

        // Ping requests return here, before logging and timeout handling, so a "_TIMEOUT" header
        // on them is neither applied nor removed.
        if (path.contains("/ping")) {
            return chain.proceed(request)
        }

        val logRequest = Preferences(MainApplication.appContext()).getNetworkLog()
        if (logRequest) {
            showLogRequest(request)
        }


        // Per-request timeout in milliseconds, passed through the internal "_TIMEOUT" header
        val timeout = request.header("_TIMEOUT")

        if (timeout != null) {
            // A non-numeric header value makes toInt throw NumberFormatException out of intercept.
            var timeoutTime = timeout.toInt()
            Log.i(MainApplication.appContext(),"NETWORK", "Changing timeout to $timeout")
            // Zero means "use the default". For example, "0" gives a 7500 ms connect timeout and
            // 30000 ms for read and write, while "3000" gives 3000 ms and 12000 ms.
            if (timeoutTime == 0) {
                timeoutTime = 7500
            }

            // The internal header is stripped so it is not sent to the server.
            request = request.newBuilder().removeHeader("_TIMEOUT").build()



            // The with*Timeout calls return a new chain whose limits apply only to this call,
            // leaving the client's settings unchanged.
            var chainNew = chain.withConnectTimeout(timeoutTime,TimeUnit.MILLISECONDS)
            chainNew = chainNew.withReadTimeout(timeoutTime * 4, TimeUnit.MILLISECONDS).withWriteTimeout(timeoutTime * 4, TimeUnit.MILLISECONDS)
            return chainNew.proceed(request)
        }

        val response = chain.proceed(request)

        return response


    }


    /**
     * Logs the method, URL and full header block as one JSON object between separator lines.
     */
    fun showLogRequest(request: Request) {

        var root = JSONObject();
        root.put("method", request.method)
        root.put("url",request.url)
        root.put("headers",request.headers.toString())

        var sb = "====================\nHTTP_REQUEST\n$root\n"
        sb += "====================\n"
        Log.i(MainApplication.appContext(),"Network",sb)

    }

    /**
     * Checked first on every request. Returning false makes intercept throw
     * NoConnectivityException.
     */
    abstract fun isInternetAvailable(): Boolean
    abstract fun onInternetUnavailable()
    abstract fun onCacheUnavailable()
}
