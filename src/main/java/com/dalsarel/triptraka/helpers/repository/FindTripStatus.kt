/*
 * Fetches the status record for one trip id and parses it through FindTripStatusCursor, which
 * returns null when that trip has no stored status.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripStatus
import org.jetbrains.anko.db.select

internal class FindTripStatus(private val id: String) : (SQLiteDatabase) -> TripStatus? {
    override fun invoke(database: SQLiteDatabase): TripStatus? {
        return database.select(TripStatus.TABLE_NAME)
            .whereArgs(
                "${TripStatus.COLUMN_ID} = {id}",
                "id" to id
            )
            .exec(FindTripStatusCursor)
    }
}
