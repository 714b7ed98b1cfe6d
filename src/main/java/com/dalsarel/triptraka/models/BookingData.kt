/*
 * Gson maps a reply with a validity flag, message, booking and guest list, and absent keys stay
 * null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class BookingData(
    @SerializedName("Valid") val isValid: Boolean? = null,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("Booking") val booking: Booking? = null,
    @SerializedName("Guests") val guests: ArrayList<Guest>? = null
)
