/*
 * Looks up the booking stored for one trip id and returns it, or null if none exists; an instance
 * is called as a function on an open database.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.Booking

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

internal class FindBookingQuery(private val tripId : String) : (SQLiteDatabase) -> Booking? {
    override fun invoke(db: SQLiteDatabase) : Booking? {
        val bookingParser = classParser<Booking>()

        return db.select(Booking.TABLE_NAME)
                .whereArgs("${Booking.COLUMN_TRIPID} = {id}", "id" to tripId)
                .doExec()
                .use {
                    // parseOpt gives null for an empty cursor and throws if several rows share the
                    // trip id; use closes the cursor either way.
                    it.parseOpt(bookingParser)
                }
    }
}
