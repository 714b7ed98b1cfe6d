/*
 * Holds the reply to posting a chunk; Gson fills each nullable field from its capitalized key, and
 * absent keys stay null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class PostChunkResponse (
    @SerializedName("Id")
    val id: Int? = null,
    @SerializedName("Success")
    val success: Boolean? = null,
    @SerializedName("Code")
    val code: String? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("Completed")
    val completed: Boolean? = null
)
