/*
 * Gson maps the JSON Title and Message keys here; either stays null if absent.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class SurveyCompletedMessage(
    @SerializedName("Title")
    var title: String? = null,
    @SerializedName("Message")
    var message: String? = null
)
