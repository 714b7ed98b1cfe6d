/*
 * Deletes the upload progress row whose id column matches and returns the number of rows removed,
 * which is zero when no row has that id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.FileUploadProgress
import org.jetbrains.anko.db.delete

class DeleteProgressBlock(private val id: Int) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(FileUploadProgress.TABLE_NAME, "${FileUploadProgress.COLUMN_ID} = {id}", "id" to id)
    }
}
