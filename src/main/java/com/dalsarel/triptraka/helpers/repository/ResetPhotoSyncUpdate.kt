/*
 * Resets the sync status of every trip update row, in all trips, that is not DONE to the
 * NOT_STARTED ordinal, leaving DONE rows alone.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.TripUpdate

import org.jetbrains.anko.db.update

internal object ResetPhotoSyncUpdate : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // Rows whose status is NULL also stay unchanged, since != is never true against NULL.
        db.update(TripUpdate.TABLE_NAME, TripUpdate.COLUMN_SYNC_STATUS to TripUpdate.SyncStatus
                .NOT_STARTED.ordinal).whereArgs("${TripUpdate.COLUMN_SYNC_STATUS} != {sync_status}",
                "sync_status" to TripUpdate.SyncStatus.DONE.ordinal).exec()
    }
}
