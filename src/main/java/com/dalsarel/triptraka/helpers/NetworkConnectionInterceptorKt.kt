/*
 * Reads an OkHttp request body into a UTF-8 string, returning "" for null and a fixed message on
 * IOException.
 */
@file:JvmName("NetworkConnectionInterceptorKt")

package com.dalsarel.triptraka.helpers

import java.io.IOException
import okhttp3.RequestBody
import okio.Buffer

fun bodyToString(request: RequestBody?): String {
    try {
        val buffer = Buffer()
        if (request == null) return ""
        request.writeTo(buffer)
        return buffer.readUtf8()
    } catch (e: IOException) {
        return "did not work"
    }

}
