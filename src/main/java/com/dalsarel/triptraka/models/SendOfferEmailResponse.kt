/*
 * Holds a Gson-parsed server reply with a success flag, message and code, read from capitalized
 * JSON keys.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class SendOfferEmailResponse(
    @SerializedName("Success") var success: Boolean? = null,
    @SerializedName("Message") var message: String? = null,
    @SerializedName("Code") var code: String? = null
)
