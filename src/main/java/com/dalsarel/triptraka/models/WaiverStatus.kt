/*
 * Gson target for the Accepted flag, which stays null when the key is missing.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class WaiverStatus(
    @SerializedName("Accepted")
    var accepted: Boolean? = null
)
