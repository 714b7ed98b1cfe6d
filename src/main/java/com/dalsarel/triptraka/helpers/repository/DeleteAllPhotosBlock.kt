/*
 * Deletes every row of the TripUpdate table, since no where clause is passed, and returns how many
 * rows went.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.delete

object DeleteAllPhotosBlock : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(TripUpdate.TABLE_NAME)
    }
}
