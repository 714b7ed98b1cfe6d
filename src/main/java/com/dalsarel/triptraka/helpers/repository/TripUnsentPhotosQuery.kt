/*
 * Applies the same filter as AllTripUnsentPhotosQuery but narrowed to one trip. It selects rows
 * whose sync status IS NOT 0 (NULL included), whose flag is the UPLOAD ordinal and whose trip id
 * matches, and parses them into TripUpdates.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.TripUpdate

import org.jetbrains.anko.db.select

internal class TripUnsentPhotosQuery(private val tripId: String) :
        (SQLiteDatabase) -> List<TripUpdate> {
    override fun invoke(db: SQLiteDatabase): List<TripUpdate> = db.select(TripUpdate.TABLE_NAME)
            .whereArgs(
                    "${TripUpdate.COLUMN_SYNC_STATUS} IS NOT {sync_status} AND ${TripUpdate.COLUMN_FLAG} = {flag} AND ${TripUpdate.COLUMN_TRIP_ID} = {tripId}",
                    "sync_status" to 0,
                    "flag" to TripUpdate.Flag.UPLOAD.ordinal,
                    "tripId" to tripId)
            .exec { TripUpdateCursorParser(this) }
}
