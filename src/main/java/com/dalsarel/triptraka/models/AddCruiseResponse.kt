/*
 * Gson maps the add-cruise reply, and the JSON key UserId fills the field id.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class AddCruiseResponse(
    @SerializedName("UserId")
    val id: String? = null,
    @SerializedName("Trip")
    val trip: Trip? = null
)
