/*
 * Carries a survey's status as Gson decodes it: id, version, survey id, completion flag and a
 * nested title-and-message object, each null when its key is absent.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class SurveyStatusResponse (
    @SerializedName("Id")
    var id: String? = null,

    @SerializedName("Version")
    var version: Int? = null,

    @SerializedName("SurveyId")
    var surveyId: String? = null,

    @SerializedName("Completed")
    var completed: Boolean? = null,

    @SerializedName("CompletedMessage")
    var completedMessage: SurveyStatusMessageResponse? = null
)
