/*
 * Holds one trip activity as read from JSON through Gson, where each @SerializedName maps a
 * capitalized JSON key onto a property, together with table and column name constants for storing
 * activities locally. The constructor properties carry the data, the three body properties hold
 * nested JSON objects and list state, and cutoffDifference derives a number from the cutOff string
 * on each read.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

data class TripActivity (
        val autoId : Int? = null,
        @SerializedName("Id") val id : String? = null,
        var tripId : String?= null,
        @SerializedName("POIId") val poiId : String? = null,
        @SerializedName("Key") val key : String? = null,
        @SerializedName("Type") val type : String? = null,
        @SerializedName("ActivityTypeName") val typeName : String? = null,
        @SerializedName("TimeOfDay") val timeOfDay : String? = null,
        @SerializedName("Name") val name : String?= null,
        @SerializedName("Description") val description : String? = null,
        @SerializedName("WhatSee") val whatSee : String? = null,
        @SerializedName("WhatVisit") val whatVisit : String? = null,
        @SerializedName("Notes") val notes : String? = null,
        @SerializedName("Difficulty") val difficulty : String? = null,
        @SerializedName("DifficultyNum") val difficultyNum : String? = null,
        @SerializedName("Distance") val distance : String? = null,
        @SerializedName("DistanceKm") val distanceKm : String? = null,
        @SerializedName("DistanceMi") val distanceMi : String? = null,
        @SerializedName("Day") val day : Int? = null,
        @SerializedName("Registered") val registered : Boolean? = null,
        @SerializedName("RegisteredDetails") val registeredDetails : String? = null,
        @SerializedName("Date") val date : String? = null,
        @SerializedName("CanSelect") val canSelect : Boolean? = null,
        @SerializedName("Order") val order : Int? = null,
        @SerializedName("NonSelectMessage") val nonSelectMessage : String? = null,
        @SerializedName("POIName") val poiName : String? = null,
        @SerializedName("NonDeselectMessage") val noDeselectMessage: String? = null,
        @SerializedName("PleaseNote") val pleaseNote: String? = null,
        @SerializedName("CutoffUtc") val cutOff : String? = null,
        @SerializedName("CutoffMessage") val cutOffMessage : String? = null,
        @SerializedName("PreCruise") val preCruise : Boolean? = null,
        @SerializedName("PostCruise") val postCruise : Boolean? = null,
        @SerializedName("CutoffReminder") val cutoffReminder : String? = null,
        @SerializedName("WaiverTypeKey") val waiverTypeKey : Int? = null,
        @SerializedName("AcceptMessage") val acceptMessage : String? = null,
        var pacesAvailable : String? = null,
        @SerializedName("SellPrice") val sellPrice : Int? = null,
        @SerializedName("GuestLimitMessage") val guestLimitMessage: String? = null,
        @SerializedName("GuestTypeLimit") val guestTypeLimit: Int? = null
) {

    // Properties declared in the class body are left out of the generated equals, hashCode,
    // toString and copy, so two activities differing only in duration, isExpand or paces compare
    // equal, and copy() resets these three to their initial values.
    @SerializedName("Durations")
    var duration : Duration? = null

    // Has no JSON key and no column constant, so it lives only in memory and starts as false for
    // each new instance.
    var isExpand : Boolean = false

    // Holds the pace entries as a map, while the paces_available column is paired with the
    // pacesAvailable string rather than with this map.
    @SerializedName("Paces")
    var paces : HashMap<String, String>? = null

    // Plain vals rather than const, so each one is read through the companion instance instead of
    // being inlined at the call site.
    companion object {
        val TABLE_NAME = "tbl_activities"
        val COLUMN_AUTO_ID = "auto_id"
        val COLUMN_ID = "id"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_POI_ID = "poi_id"
        val COLUMN_KEY  = "key"
        val COLUMN_TYPE  = "type"
        val COLUMN_ACT_TYPE  = "activity_type"
        val COLUMN_TIME_DAY  = "time_of_day"
        val COLUMN_NAME  = "name"
        val COLUMN_DESCRIPTION  = "description"
        val COLUMN_WHATSEE  = "what_see"
        val COLUMN_WHATVISIT  = "what_visit"
        val COLUMN_NOTES  = "what_notes"
        val COLUMN_DIFFICULTY  = "difficulty"
        val COLUMN_DIFFICULTY_NUM  = "difficulty_num"
        val COLUMN_DISTANCE  = "what_distance"
        val COLUMN_DISTANCE_KM  = "what_distance_km"
        val COLUMN_DISTANCE_MI  = "what_distance_mi"
        val COLUMN_DAY  = "day"
        val COLUMN_REGISTERED  = "registered"
        val COLUMN_REGISTERED_DETAILS  = "registered_details"
        val COLUMN_DATE  = "date"
        val COLUMN_CAN_SELECT  = "can_select"
        val COLUMN_ORDER  = "order_sort"
        val COLUMN_NONSELECT_MESSAGE  = "nonselect_message"
        val COLUMN_POI_Name  = "poi_name"
        val COLUMN_NODESELECT_MESSAGE = "nodeselect_message"
        val COLUMN_PLEASE_NOTE = "please_note"
        val COLUMN_CUTOFF = "cutoff"
        val COLUMN_CUTOFFMESSAGE = "cutoffmessage"
        val COLUMN_PRECRUISE = "precruise"
        val COLUMN_POSTCRUISE = "postcruise"
        val COLUMN_CUTOFFREMINDER = "cutoff_reminder"
        val COLUMN_WAIVERTYPE = "waivertype"
        val COLUMN_ACCEPTMESSAGE = "acceptmessage"
        val COLUMN_PACES = "paces_available"
        val COLUMN_SELLPRICE = "sell_price"
        val COLUMN_GUEST_LIMIT_MESSAGE = "GuestLimitMessage"
        val COLUMN_GUEST_LIMIT = "GuestTypeLimit"
    }

    // Recomputed on every read. It requires a non-null cutOff written in the pattern
    // yyyy-MM-dd'T'HH:mm:ss, and it also requires Utils.getDateDifferenceMins to return a non-null
    // result. If cutOff is null, or that call returns null, the !! operator throws a
    // NullPointerException. Otherwise the result is narrowed with toInt.
    val cutoffDifference: Int get() {
        val cutoffDifference = Utils.getDateDifferenceMins(this.cutOff!!, true, "yyyy-MM-dd'T'HH:mm:ss")!!
        return cutoffDifference.toInt()
    }

}
