/*
 * Deletes the TripUpdate rows whose photo id column equals the given id and returns how many rows
 * were removed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.delete

class DeletePhotoBlock(private val id: Int) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(TripUpdate.TABLE_NAME, "${TripUpdate.COLUMN_PHOTO_ID} = {id}", "id" to id)

    }
}
