/*
 * Holds Gson's parse of a registration reply: its id, success flag, message and retry flag, each
 * null when its key is missing.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class NotificationRegisterResponse(

        @SerializedName("RegistrationId")
        val registrationId: String? = null,

        @SerializedName("Success")
        val success: Boolean? = null,

        @SerializedName("Message")
        val message: String? = null,

        @SerializedName("Retry")
        val retry: Boolean? = null
)
