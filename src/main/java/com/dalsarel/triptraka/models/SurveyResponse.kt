/*
 * Holds one survey decoded by Gson from JSON keys given by SerializedName, plus fields with no
 * such key (autoId, tripId, completedTitle, isStarted, isInitialLoaded). The companion names the
 * tbl_survey table and its columns, which cover the constructor's scalar fields but not the items,
 * rating guide or completed-message object. sortItems reorders the decoded items, and the two
 * record methods send Firebase Analytics events tagged with the trip code.
 */
package com.dalsarel.triptraka.models

import android.os.Bundle
import com.dalsarel.triptraka.MainApplication
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.annotations.SerializedName

data class SurveyResponse(

    var autoId: Int? = null,

    var tripId: String? = null,

    @SerializedName("Id")
    val id: String? = null,

    @SerializedName("SurveyId")
    val surveyId: String? = null,

    @SerializedName("Title")
    val title: String? = null,

    @SerializedName("Description")
    val description: String? = null,

    @SerializedName("IsCompleted")
    var isCompleted: Boolean = false,

    @SerializedName("Mandatory")
    val mandatory: Boolean? = null,

    @SerializedName("Completed")
    var isSubmitted: Boolean = false,

    @SerializedName("CompleteMessage")
    var completedMessage: String? = null,

    var completedTitle: String? = null,

    var isStarted: Boolean = false,

    var isInitialLoaded: Boolean = false

) {

    /**
     * Declared in the body, so these three fields are left out of equals, hashCode, toString and
     * copy; key CompletedMessage fills this object, while CompleteMessage fills the string
     * completedMessage.
     */
    @SerializedName("CompletedMessage")
    var completedMessageData: SurveyCompletedMessage? = null

    @SerializedName("Items")
    var itemResponses: ArrayList<SurveyItemResponse>? = null

    @SerializedName("RatingGuide")
    var ratingGuide: ArrayList<ItemSelectedOptions>? = null

    companion object {
        val TABLE_NAME = "tbl_survey"

        val COLUMN_AUTOID = "autoId"
        val COLUMN_TRIPID = "tripId"
        val COLUMN_ID = "id"
        val COLUMN_SURVEYID = "surveyId"
        val COLUMN_TITLE = "title"
        val COLUMN_DESCRIPTION = "description"
        val COLUMN_SURVEYCOMPLETED = "surveycompleted"
        val COLUMN_MANDATORY = "mandatory"
        val COLUMN_SUBMITTED = "surveysubmitted"
        val COLUMN_COMPLETEDMESSAGE = "completedmessage"
        val COLUMN_COMPLETEDTITLE = "completedtitle"
        val COLUMN_STARTED = "isstarted"
        val COLUMN_INITIAL_LOAD = "initial_load"
    }

    fun sortItems() {
        // Does nothing when itemResponses is null; sorts in place by ascending order and throws
        // NullPointerException if any item's order is null.
        itemResponses?.sortWith { first, second -> first.order!!.compareTo(second.order!!) }

    }

    /**
     * Logs one event with the trip code under cruise_code; recordSurveyOpen differs only in the
     * event name.
     */
    fun recordSubmitted(trip: Trip) {
        val bundle = Bundle()
        bundle.putString("cruise_code", trip.code)

        FirebaseAnalytics.getInstance(MainApplication.appContext()).logEvent("survey_submitted", bundle)
    }

    fun recordSurveyOpen(trip: Trip) {
        val bundle = Bundle()
        bundle.putString("cruise_code", trip.code)

        FirebaseAnalytics.getInstance(MainApplication.appContext()).logEvent("survey_open", bundle)
    }


}
