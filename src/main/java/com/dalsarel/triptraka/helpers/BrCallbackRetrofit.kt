package com.dalsarel.triptraka.helpers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A retrofit Callback whose two outcomes are set as lambdas. An outcome without a lambda is
 * ignored.
 */
class BrCallbackRetrofit<T> : Callback<T> {

    private var onFailure: ((Call<T>?, Throwable?) -> Unit)? = null
    private var onResponse: ((Call<T>, Response<T>) -> Unit)? = null

    fun setOnFailure(onFailure: (Call<T>?, Throwable?) -> Unit) {
        this.onFailure = onFailure
    }

    fun setOnResponse(onResponse: (Call<T>, Response<T>) -> Unit) {
        this.onResponse = onResponse
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailure?.invoke(call, t)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        onResponse?.invoke(call, response)
    }
}
