/*
 * Holds a JSON reply with a message and a success flag, each defaulting to null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class ReactionResponse(
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("Success")
    val success: Boolean? = null
)
