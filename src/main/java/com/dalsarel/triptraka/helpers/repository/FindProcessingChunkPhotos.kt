/*
 * Lists every trip update whose sync status equals PROCESSING_CHUNK, compared by enum ordinal, and
 * parses the rows with FindProcessingChunkPhotosCursor.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.select

internal object FindProcessingChunkPhotos : (SQLiteDatabase) -> List<TripUpdate> {
    override fun invoke(database: SQLiteDatabase): List<TripUpdate> {
        // No ordering is requested, so the list comes back in whatever order SQLite returns; an
        // empty table gives an empty list.
        return database.select(TripUpdate.TABLE_NAME)
            .whereArgs(
                "${TripUpdate.COLUMN_SYNC_STATUS} = {sync_status}",
                "sync_status" to TripUpdate.SyncStatus.PROCESSING_CHUNK.ordinal
            )
            .exec(FindProcessingChunkPhotosCursor)
    }
}
