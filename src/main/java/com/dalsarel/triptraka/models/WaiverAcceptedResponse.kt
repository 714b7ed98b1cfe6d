/*
 * Gson response for accepting a waiver: a success flag and a message.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class WaiverAcceptedResponse (
    @SerializedName("Success")
    var success: Boolean? = null,
    @SerializedName("Message")
    var message: String? = null
)
