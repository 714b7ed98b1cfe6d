/*
 * Selects all TripUpdate rows with sync status 1 and parses them with UnsyncPhotoListBlock; the
 * status 0 rows are the ones DeleteSyncedPhotosBlock removes.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.select

object SelectUnsyncPhotosBlock : (SQLiteDatabase) -> List<TripUpdate> {
    override fun invoke(db: SQLiteDatabase): List<TripUpdate> {
        return db.select(TripUpdate.TABLE_NAME).whereArgs("${TripUpdate
                .COLUMN_SYNC_STATUS} = {sync_status}", "sync_status" to 1).exec { UnsyncPhotoListBlock(this) }
    }
}
