/*
 * Gson maps a JSON reply about activity-selection payment status into this holder, and any key
 * missing from the JSON leaves its field null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class ActivitySelectionsPaymentStatus (
    @SerializedName("Allowed") var allowed: Boolean ?  = null,
    @SerializedName("StatusMessage")var statusMessage: String ?  = null,
    @SerializedName("Success") var success: Boolean ?  = null,
    @SerializedName("Message") var message: String ?  = null,
    @SerializedName("Code") var Code: String ?  = null
)
