package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * A cruise line as listed by the server. Absent keys stay null.
 */
data class CruiseLine(
    @SerializedName("Id")
    val id: String? = null,
    @SerializedName("Name")
    val name: String? = null,
    @SerializedName("Image")
    val image: String? = null
)
