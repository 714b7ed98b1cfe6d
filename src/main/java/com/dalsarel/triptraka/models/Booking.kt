/*
 * Gson maps a booking from JSON, and the companion names its table and columns.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class Booking(
    @SerializedName("Id") val id: String? = null,
    @SerializedName("TripId") val tripId: String? = null,
    @SerializedName("Cabin") val cabin: String? = null,
    var guestId: String? = null,
    @SerializedName("LastName") val lastName: String? = null
) {
    /**
     * This is a body property, so data-class equals, hashCode, copy and toString ignore it.
     */
    @SerializedName("Guest")
    var guest: Guest? = null
    companion object {
        val TABLE_NAME = "tbl_booking"
        val COLUMN_ID = "id"
        val COLUMN_TRIPID = "tripId"
        val COLUMN_CABIN = "cabin"
        val COLUMN_GUEST_ID = "guestId"
        val COLUMN_LAST_NAME = "lastName"
    }
}
