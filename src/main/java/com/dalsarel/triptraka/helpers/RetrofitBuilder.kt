/*
 * Builds Retrofit instances and their OkHttp clients for `WebService`. There are three setups: API
 * calls at the base URL plus `apiVersion` with lenient Gson, a ping at the bare base URL with the
 * scalars converter, and downloads with long timeouts and a progress interceptor. `service` and
 * `pingService` are created when the builder is constructed. Each client gets a connectivity
 * interceptor that asks `Utils.isNetworkAvailable`.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.dalsarel.triptraka.BuildConfig
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.interfaces.OnAttachmentDownloadListener
import com.dalsarel.triptraka.interfaces.WebService
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class RetrofitBuilder(val context: Context) {
    val service: WebService = retroFit(3000).create(WebService::class.java)
    val pingService: WebService = retroFitPing().create(WebService::class.java)

    fun retroFit(timeout: Long): Retrofit {
        // Lenient Gson accepts JSON that strict parsing rejects, such as unquoted names.
        val gson = GsonBuilder().setLenient().create()
        return Retrofit.Builder()
            .baseUrl(BuildConfig.baseUrl() + MainApplication.appContext().getString(R.string.apiVersion) + "/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(getHttpClient(timeout))
            .build()
    }

    fun  retroFitDownload(onAttachmentDownloadListener: OnAttachmentDownloadListener):Retrofit {
        // Each call builds a new client bound to the given listener, and it uses default Gson, not
        // the lenient one.
        return Retrofit.Builder()
            .baseUrl(BuildConfig.baseUrl() + MainApplication.appContext().getString(R.string.apiVersion) + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(getOkHttpDownloadClientBuilder(onAttachmentDownloadListener))
            .build()
    }

    fun retroFitPing(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BuildConfig.baseUrl())
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(getHttpClient(3000))
            .build()
    }

    fun getHttpClientForTimeout(connTimeout: Long, timeout: Long): OkHttpClient {
        val httpClient = OkHttpClient.Builder()
        // When connectivity is missing, this interceptor only logs. What happens to the request is
        // left to the parent class.
        httpClient.addInterceptor(object : NetworkConnectionInterceptor(context) {
            override fun isInternetAvailable(): Boolean {
                return Utils.isNetworkAvailable(MainApplication.appContext())
            }

            override fun onInternetUnavailable() {
                android.util.Log.d("Connection", "Unavailable")
            }

            override fun onCacheUnavailable() {
                android.util.Log.d("onCache", "Cache")
            }
        })
        httpClient.connectTimeout(connTimeout, TimeUnit.MILLISECONDS)
        httpClient.readTimeout(timeout, TimeUnit.MILLISECONDS)
        httpClient.writeTimeout(timeout, TimeUnit.MILLISECONDS)
        return httpClient.build()
    }

    /**
     * For example, 3000 gives a 3000 ms connect timeout and 12000 ms read and write timeouts.
     */
    fun getHttpClient(timeout:Long): OkHttpClient {
        // Read and write timeouts are four times the connect timeout.
        return getHttpClientForTimeout(timeout, timeout * 4)
    }

    fun  getOkHttpDownloadClientBuilder(progressListener: OnAttachmentDownloadListener):OkHttpClient{
        val httpClient = OkHttpClient.Builder()
        // Fixed timeouts sized for large downloads, unlike the millisecond values passed to the
        // other clients.
        httpClient.connectTimeout(20, TimeUnit.SECONDS)
        httpClient.writeTimeout(30, TimeUnit.SECONDS)
        httpClient.readTimeout(5, TimeUnit.MINUTES) // read timeout
        // Only the connectivity check is overridden, so the empty unavailable and cache hooks from
        // `ProgressResponseBodyInterceptor` still apply.
        httpClient.addInterceptor(object : ProgressResponseBodyInterceptor(progressListener,context) {
            override fun isInternetAvailable(): Boolean {
                return Utils.isNetworkAvailable(MainApplication.appContext())
            }

        })
        return httpClient.build()
    }
}
