/*
 * Holds a trip's status flags, messages and links as read from JSON, where Gson matches each
 * annotated property to its capitalized key. The companion object names a local table and its
 * columns, one column per property. Nothing in this file reads or writes that table.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

/**
 * Every server-fed property is nullable, so a key missing from the JSON stays null rather than
 * reading as false or 0. Because every parameter has a default, Kotlin also generates a
 * no-argument constructor, so the defaults still apply when an object is created that way. The
 * unannotated id and lastCheck fall back to matching keys named "id" and "lastCheck", and
 * lastCheck gets a fresh Utils.getDateNow() value on each construction.
 */
data class TripStatus(

    var id: String? = null,

    var lastCheck: String = Utils.getDateNow(),

    @SerializedName("LastModified")
    val lastModifiedDate: String? = null,

    @SerializedName("ShowActivitySelect")
    val showActivitySelect: Boolean? = null,

    @SerializedName("HideItineraryMap")
    val hideItineraryMap: Boolean? = null,

    @SerializedName("HideItineraryMapMessage")
    val hideItineraryMapMessage: String? = null,

    @SerializedName("OnMessageContinueToMap")
    val onMessageContinueToMap: Boolean? = null,

    @SerializedName("ShowQuestionnaire")
    val showQuestionnaire: Boolean? = null,

    @SerializedName("NoQuestionnaireMessage")
    val noQuestionnaireMessage: String? = null,

    @SerializedName("QuestionnaireUrl")
    val questionnaireUrl: String? = null,

    @SerializedName("CabinDetailsUrl")
    val cabinDetailsUrl: String? = null,

    @SerializedName("QuestionnaireEnabled")
    val questionnaireEnabled: Boolean? = null,

    @SerializedName("ActivitySelectUrl")
    val activitySelectUrl: String? = null,

    @SerializedName("ActivitySelectEnabled")
    val activitySelectEnabled: Boolean? = null,

    @SerializedName("SurveyId")
    val surveyId: String? = null,

    @SerializedName("SurveyVersion")
    val surveyVersion: Int? = null,

    @SerializedName("OnlineCheckinCompleted")
    val onlineCheckinCompleted: Boolean? = null,

    @SerializedName("PollingFrequency")
    val pollingFrequency: Int? = null

) {

    /**
     * These are plain vals, not const, so they are read through companion getters rather than
     * inlined.
     */
    companion object {
        val TABLE_NAME = "tbl_trip_status"
        val COLUMN_LAST_MODIFIED = "last_modified"
        /**
         * Pairs with lastCheck, the local timestamp, not the server's LastModified value.
         */
        val COLUMN_LAST_CHECKED = "last_checked"
        val COLUMN_SHOW_ACTIVITY_SELECT = "show_activity_select"
        val COLUMN_HIDE_ITINERARY = "hide_itinerary"
        val COLUMN_HIDE_ITINERARY_MESSAGE = "hide_itinerary_message"
        val COLUMN_ON_MESSAGE_CONTINUE = "on_message_continue"
        val COLUMN_SHOW_QUESTIONNAIRE = "show_questionnaire"
        val COLUMN_NO_QUESTIONNAIRE_MESSAGE = "no_questionnaire_message"
        val COLUMN_QUESTIONNAIRE_URL = "questionnaire_url"
        val COLUMN_CABIN_DETAILS_URL = "cabin_details_url"
        val COLUMN_QUESTIONNAIRE_ENABLED = "questionnaire_enabled"
        val COLUMN_ACTIVITY_SELECT_URL = "activity_select_url"
        val COLUMN_ACTIVITY_SELECT_ENABLED = "activity_select_enabled"
        val COLUMN_SURVEY_ID = "survey_id"
        val COLUMN_SURVEY_VERSION = "survey_version"
        val COLUMN_ONLINE_CHECKIN_COMPLETED = "online_checkin_completed"
        val COLUMN_POLLING_FREQUENCY = "polling_frequency"
        /**
         * Unlike the others, this has a custom getter that returns the same "id" on each read.
         */
        val COLUMN_ID: String
            get() = "id"
    }

}
