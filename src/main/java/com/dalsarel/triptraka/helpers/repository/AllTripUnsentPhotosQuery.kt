/*
 * Selects, across all trips, the trip update rows whose sync status is not 0 and whose flag is the
 * UPLOAD ordinal, and turns them into TripUpdates through TripUpdateCursorParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.TripUpdate

import org.jetbrains.anko.db.select

internal object AllTripUnsentPhotosQuery : (SQLiteDatabase) -> List<TripUpdate> {
    /**
     * IS NOT, unlike !=, also matches rows whose sync status is NULL.
     */
    override fun invoke(db: SQLiteDatabase): List<TripUpdate> = db.select(TripUpdate.TABLE_NAME)
            .whereArgs(
                    "${TripUpdate.COLUMN_SYNC_STATUS} IS NOT {sync_status} AND ${TripUpdate.COLUMN_FLAG} = {flag}",
                    "sync_status" to 0,
                    "flag" to TripUpdate.Flag.UPLOAD.ordinal)
            .exec { TripUpdateCursorParser(this) }
}
