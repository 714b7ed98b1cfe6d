/*
 * Deletes all TripUpdate rows with sync status 0, as opposed to the status 1 rows that
 * SelectUnsyncPhotosBlock reads.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.delete

object DeleteSyncedPhotosBlock : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(TripUpdate.TABLE_NAME, "${TripUpdate.COLUMN_SYNC_STATUS} = 0")
    }
}
