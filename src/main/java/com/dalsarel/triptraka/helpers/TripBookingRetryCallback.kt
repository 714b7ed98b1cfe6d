/*
 * Gives a trip booking request one retry. When retry is false and the ErrorResponse code is -32,
 * it calls helper.getTripBooking again for the same tripId with true, and
 * TripBookingForwardCallback delivers that answer unchanged. Every other result goes straight to
 * callback.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.ErrorResponse

internal class TripBookingRetryCallback(
    private val retry : Boolean,
    private val helper: BrApiHelper,
    private val tripId: String,
    private val callback: ((Pair<BookingData, ErrorResponse?>?) -> Unit)
) : (Pair<BookingData, ErrorResponse?>?) -> Unit {
    override fun invoke(p1: Pair<BookingData, ErrorResponse?>?) {
        if(p1?.second?.code!=null && p1.second?.code == -32 && !retry) {
            // invalid signature: request the booking once more
            Log.d(helper.context, helper.tag,"Invalid Signature. Retry calling account profile booking.")
            helper.getTripBooking(tripId, true, TripBookingForwardCallback(callback))
        } else {
            this.callback(p1)
        }
    }
}
