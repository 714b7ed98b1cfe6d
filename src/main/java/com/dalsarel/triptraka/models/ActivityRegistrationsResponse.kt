/*
 * Gson model for one activity registration read from JSON; capitalized keys map to nullable
 * fields, and a missing key keeps its default.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a record
 * without a "Paces" key still gets an empty map.
 */
data class ActivityRegistrationsResponse (
    @SerializedName("Id")
    var id :  String? = null,
    @SerializedName("ActivityId")
    var activityId : String? = null,
    @SerializedName("POIId")
    var poiId :  String? = null,
    @SerializedName("ItineraryDay")
    var itineraryDay :  Int? = null,
    @SerializedName("Date")
    var date : String? = null,
    @SerializedName("GuestIds")
    var guestIds :  List<String>? = null,
    @SerializedName("Cabin")
    var cabin :  String? = null,
    @SerializedName("Pace")
    var pace : String? = null,
    @SerializedName("Paces")
    var paces :  HashMap<String, String> = hashMapOf()
        )
