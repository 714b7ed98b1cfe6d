/*
 * Per-trip time breakdown by travel mode and activity, read from JSON through Gson's
 * SerializedName keys. The companion object names a table and its columns for storing the same
 * values locally.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * Every duration is a nullable String, so values keep the text form they arrive in and nothing is
 * parsed into numbers here.
 */
data class Duration (
    val autoId: Int? = null,
    var key: String? = null,
    var tripId: String? = null,
    @SerializedName("Total") val total: String? = null,
    @SerializedName("Bus") val bus: String? = null,
    @SerializedName("Walk") val walk: String? = null,
    @SerializedName("Bike") val bike: String? = null,
    @SerializedName("Train") val train: String? = null,
    @SerializedName("Boat") val boat: String? = null,
    @SerializedName("CableCar") val cableCar: String? = null,
    @SerializedName("Performance") val performance: String? = null,
    @SerializedName("Tasting") val tasting: String? = null,
    @SerializedName("Other") val other: String? = null,
    @SerializedName("FreeTime") val freeTime: String? = null
) {

    companion object {
        val TABLE_NAME = "tbl_duration"
        /**
         * Column names differ in spelling from the JSON keys, e.g. CableCar is stored under
         * cable_car and FreeTime under freetime.
         */
        val COLUMN_ID = "id"
        val COLUMN_KEY = "key"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_TOTAL = "total"
        val COLUMN_BUS = "bus"
        val COLUMN_WALK = "walk"
        val COLUMN_BIKE = "bike"
        val COLUMN_TRAIN = "train"
        val COLUMN_BOAT = "boat"
        val COLUMN_CABLE_CAR = "cable_car"
        val COLUMN_PERFORMANCE = "performance"
        val COLUMN_TASTING = "tasting"
        val COLUMN_OTHER = "other"
        val COLUMN_FREETIME = "freetime"
    }
}
