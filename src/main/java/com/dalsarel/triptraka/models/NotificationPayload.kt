/*
 * Holds the survey id that Gson reads from the "SurveyId" key.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

class NotificationPayload(
        @SerializedName("SurveyId")
        val surveyId: String?) {
}
