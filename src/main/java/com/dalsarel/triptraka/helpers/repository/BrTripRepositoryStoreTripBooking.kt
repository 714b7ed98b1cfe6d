/*
 * Inserts one booking row when invoked with a database and returns its row id, or -1 on failure.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.Booking

import org.jetbrains.anko.db.insert

internal class BrTripRepositoryStoreTripBooking(
    private val booking: Booking
) : (SQLiteDatabase) -> Long {
    override fun invoke(db: SQLiteDatabase): Long {

        // Unlike the other store classes, this one reads the trip id from the booking itself. A
        // booking with no guest stores null as the guest id.
        return db.insert(
            Booking.TABLE_NAME,
            Booking.COLUMN_ID to booking.id,
            Booking.COLUMN_TRIPID to booking.tripId,
            Booking.COLUMN_GUEST_ID to booking.guest?.id,
            Booking.COLUMN_LAST_NAME to booking.lastName,
            Booking.COLUMN_CABIN to booking.cabin
        )
    }
}
