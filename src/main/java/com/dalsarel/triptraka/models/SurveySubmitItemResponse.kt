/*
 * Gson model for one rejected survey item: its id and error text.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class SurveySubmitItemResponse(
    @SerializedName("ItemId") var id: Int,
    @SerializedName("Error") var error: String
)
