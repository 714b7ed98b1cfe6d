/*
 * Deletes every guest row linked to a booking number and returns the number removed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.delete

internal class DeleteGuestsAction(var bookingNumber: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // Table and column names are literal strings here, so a schema rename must be made in this
        // text too.
        return db.delete(
            "tbl_guest",
            "booking = {id}",
            "id" to bookingNumber)
    }

}
