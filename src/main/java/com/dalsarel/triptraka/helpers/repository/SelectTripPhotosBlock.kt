/*
 * Selects every TripUpdate row whose trip id column equals the given id and parses the rows
 * through TripUpdateListBlock, so a trip with no photos yields an empty list.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.select

class SelectTripPhotosBlock(private val tripId: String) : (SQLiteDatabase) -> List<TripUpdate> {
    override fun invoke(db: SQLiteDatabase): List<TripUpdate> {
        return db.select(TripUpdate.TABLE_NAME).whereArgs("${TripUpdate
                .COLUMN_TRIP_ID} = {id}", "id" to tripId).exec { TripUpdateListBlock(this) }
    }
}
