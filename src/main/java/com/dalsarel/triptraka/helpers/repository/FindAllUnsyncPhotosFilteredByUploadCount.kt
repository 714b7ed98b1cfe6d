/*
 * Loads every trip update that is not yet DONE and has fewer than 3 upload tries, parsing all
 * matching rows into TripUpdate objects in one call.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

internal object FindAllUnsyncPhotosFilteredByUploadCount : (SQLiteDatabase) -> List<TripUpdate> {
    override fun invoke(database: SQLiteDatabase): List<TripUpdate> {
        // The status is stored and compared as an enum ordinal, so reordering SyncStatus changes
        // which rows match; a row with try count 2 is returned, one with 3 is not.
        return database.select(TripUpdate.TABLE_NAME)
            .whereArgs(
                "${TripUpdate.COLUMN_SYNC_STATUS} != {sync_status} " +
                    "AND ${TripUpdate.COLUMN_UPLOAD_TRY_COUNT} < {max_count}",
                "sync_status" to TripUpdate.SyncStatus.DONE.ordinal,
                "max_count" to 3
            ).exec { parseList(classParser<TripUpdate>()) }
    }
}
