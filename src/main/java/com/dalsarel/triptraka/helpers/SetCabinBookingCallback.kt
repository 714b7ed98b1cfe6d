/*
 * Turns a cabin-setting response into a coroutine result. A non-null response starts a booking
 * sync for the trip and resumes with its booking. A null response resumes with null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.Booking
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SetCabinBookingCallback(private val tripId: String, private val cont: CancellableContinuation<Booking?>) : Function1<Any?, Unit> {
    override fun invoke(response: Any?) {
        if (response != null) {
            BrDataManager().syncBooking(tripId) { booking, error ->
                if (cont.isActive) {
                    cont.resume(booking)
                }
            }
        } else if (cont.isActive) {
            cont.resume(null)
        }
    }
}
