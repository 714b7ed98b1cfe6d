/*
 * Deletes the booking whose id column equals the given booking number and returns how many rows
 * went, so zero means no booking matched.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Booking
import org.jetbrains.anko.db.delete

internal class DeleteBookingAction(var bookingNumber: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // Anko substitutes the escaped booking number for the {id} placeholder before running the
        // delete.
        return db.delete(
            Booking.TABLE_NAME,
            "${Booking.COLUMN_ID} = {id}",
            "id" to bookingNumber)
    }

}
