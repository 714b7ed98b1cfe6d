/*
 * Gson model for a survey submission result: overall id and success flag, an error message, and
 * per-item validation errors.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class SurveySubmitResponse(
    @SerializedName("Id") var id: String? = null,
    @SerializedName("Success") var success: Boolean? = null,
    @SerializedName("Error") var error: String? = null,
    @SerializedName("ValidationErrors") var validationErrors: List<SurveySubmitItemResponse>?
)
