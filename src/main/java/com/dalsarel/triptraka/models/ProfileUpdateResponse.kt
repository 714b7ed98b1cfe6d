/*
 * Holds a JSON reply with a success flag, a message and a numeric code.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * The properties are var, so callers can change them after parsing.
 */
data class ProfileUpdateResponse(
    @SerializedName("Success")
    var isSuccess: Boolean? = null,
    @SerializedName("Message")
    var message: String? = null,
    @SerializedName("Code")
    var code: Int? = null
)
