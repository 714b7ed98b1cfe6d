/*
 * Deletes one TripUpdate row by its own id column, unlike DeletePhotoBlock, which matches the
 * photo id column, and returns the rows removed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.delete

class DeleteUnsyncPhotoBlock(private val id: Int) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(TripUpdate.TABLE_NAME, "${TripUpdate.COLUMN_ID} = {id}", "id" to id)
    }
}
