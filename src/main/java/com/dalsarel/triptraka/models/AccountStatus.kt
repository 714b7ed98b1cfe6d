/*
 * Carries an account's status as parsed from JSON by Gson, where each @SerializedName maps a
 * capitalized key to a field, and names a local table and its columns for storing it. Every field
 * is nullable and defaults to null, so a key absent from the JSON leaves its field null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class AccountStatus(
    val autoId: Int? = null,
    @SerializedName("Stage")
    val stage: Int? = null,
    @SerializedName("FirstName")
    val firstname: String? = null,
    @SerializedName("HasReadSocialEmailTerms")
    val hasReadSocialTerms: Boolean? = null,
    @SerializedName("HasReadTerms")
    val hasReadTerms: Boolean? = null,
    @SerializedName("CanPreview")
    val canPreview: Boolean? = null,
    @SerializedName("CanDebug")
    val canDebug: Boolean? = null,
    @SerializedName("PoiAutoPostingEnabled")
    var poiEnabled: Boolean? = null,
    @SerializedName("CanSelectTrip")
    val canSelectTrip: Boolean? = null,
    @SerializedName("Success")
    val success: Boolean? = null,
    @SerializedName("Code")
    val code: String? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("EmailVerified")
    val emailVerified : Boolean? = null,
) {

    /**
     * A null emailVerified counts as not verified.
     */
    val isVerified: Boolean get() {
        return emailVerified ?: false
    }
    companion object {
        // Define constants for table name and column names
        val TABLE_NAME = "tbl_account_status"

        val COLUMN_ID = "id"
        val COLUMN_STAGED = "staged"
        val COLUMN_FIRSTNAME = "firstname"
        val COLUMN_HAS_READ_SOCIAL = "has_read_social"
        val COLUMN_HAS_READ_TERMS = "has_read_terms"
        val COLUMN_CAN_PREVIEW = "can_preview"
        val COLUMN_CAN_DEBUG = "can_debug"
        val COLUMN_POI_ENABLED = "poi_enabled"
        val COLUMN_CAN_SELECT_TRIP = "can_select_trip"
        val COLUMN_SUCCESS = "success"
        val COLUMN_CODE = "code"
        val COLUMN_MESSAGE = "message"
        val COLUMN_EMAILVERIFIED = "email_verified"
    }

}
