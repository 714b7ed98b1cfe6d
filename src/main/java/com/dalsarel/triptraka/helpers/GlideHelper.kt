/*
 * Wraps an image path in a GlideUrl whose headers carry the stored login token as a bearer
 * Authorization value plus an Api-Key value, or gives null when no token is saved.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.dalsarel.triptraka.models.TokenLogin

class GlideHelper(private val context: Context) {
    private val preferences = Preferences(context)
    private var tokenLogin: TokenLogin? = preferences.token
    private val apiKey = "YOUR_API_KEY"

    fun getGlideUrl(path: String?): GlideUrl? {
        // Re-read on each call so that a login or logout since construction is picked up.
        tokenLogin = preferences.token
        tokenLogin?.let { token ->
            val headers = LazyHeaders.Builder()
                .addHeader("Authorization", "bearer ${token.value}")
                .addHeader("Api-Key", apiKey)
                .build()
            return GlideUrl(path, headers)
        } ?: return null
    }
}
