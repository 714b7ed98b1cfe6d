/*
 * Passes a fetched booking, or null, to a suspended caller and keeps a copy in the shared holder;
 * the error argument is not forwarded.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.Booking
import com.dalsarel.triptraka.models.ErrorResponse
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class BookingInfoCallback(
    private val booking: Ref.ObjectRef<Booking?>,
    private val cont: CancellableContinuation<Booking?>
) : (Booking?, ErrorResponse?) -> Unit {
    override fun invoke(p1: Booking?, p2: ErrorResponse?) {
        booking.element = p1
        if (cont.isActive) {
            cont.resume(booking.element)
        }
    }
}
