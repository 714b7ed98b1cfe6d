/*
 * Holds a JSON reply with an optional guest list plus a message and a booking, which have no
 * defaults.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class RegisterBookingResponse(
    @SerializedName("Guests")
    val guests: List<Guest>? = null,
    @SerializedName("Message")
    val message: Message,
    @SerializedName("Booking")
    val booking: Booking
)
