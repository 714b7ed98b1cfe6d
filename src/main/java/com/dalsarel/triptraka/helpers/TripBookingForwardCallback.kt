/*
 * Passes the BookingData pair through unchanged, error included; TripBookingRetryCallback uses it
 * for the second request, so that answer reaches the callback without another retry.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.ErrorResponse

internal class TripBookingForwardCallback(private val callback: ((Pair<BookingData, ErrorResponse?>?) -> Unit)) :
    (Pair<BookingData, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<BookingData, ErrorResponse?>?) {
        this.callback(p1)
    }
}
