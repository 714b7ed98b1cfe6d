/*
 * Gson maps the add-photo reply into a numeric id and code, a success flag and a message, all
 * nullable.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class AddPhotoResponse (
    @SerializedName("Id") val id: Int? = null,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("Code") val code:Int?=null,
    @SerializedName("Success") val success: Boolean? = null
)
