/*
 * Turns a booking callback into a coroutine result. It stores the received booking in the shared
 * holder, loads that booking's guests from the trip repository and resumes the waiting
 * continuation with the combined booking data and any error.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.Booking
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.ErrorResponse
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class BookingDataCallbackOne(
    private val booking: Ref.ObjectRef<Booking?>,
    private val cont: CancellableContinuation<Pair<BookingData?, ErrorResponse?>>,
    private val manager: BrDataManager
) : (Booking?, ErrorResponse?) -> Unit {
    override fun invoke(b: Booking?, err: ErrorResponse?) {
        booking.element = b
        if (cont.isActive) {
            // Stays null when no booking arrived, so the caller must check both halves of the
            // returned pair.
            var bd: BookingData? = null
            booking.element?.let {
                val repository = BrTripRepository(manager.context)
                val guests = repository.findAllGuest(it.id!!)
                bd = BookingData(booking = booking.element, guests = ArrayList(guests))
            }
            cont.resume(Pair(bd, err))
        }
    }
}
