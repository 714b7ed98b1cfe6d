/*
 * Holds a title and message that Gson reads from the Title and Message keys.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class SurveyStatusMessageResponse (
    @SerializedName("Title")
    var title: String? = null,

    @SerializedName("Message")
    var message: String? = null
)
