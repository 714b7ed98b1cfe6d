package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * Missing fields stay null; compare flags with true, not by negation.
 */
data class ActivitySelectionsPaymentStatus (
    @SerializedName("Allowed") var Allowed: Boolean ?  = null,
    @SerializedName("StatusMessage")var StatusMessage: String ?  = null,
    @SerializedName("Success") var Success: Boolean ?  = null,
    @SerializedName("Message") var Message: String ?  = null,
    @SerializedName("Code") var Code: String ?  = null
)
