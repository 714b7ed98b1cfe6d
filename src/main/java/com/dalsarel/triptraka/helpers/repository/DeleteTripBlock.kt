/*
 * Deletes the trip row with the given id and returns the count; this delete does not touch POI or
 * TripUpdate rows.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Trip
import org.jetbrains.anko.db.delete

class DeleteTripBlock(private val tripId: String) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(Trip.TABLE_NAME, "${Trip.COLUMN_ID} = {id}", "id" to tripId)
    }
}
