/*
 * Looks up the upload-progress row whose id column equals the given id and passes the cursor to
 * FileUploadProgressCursorParser, which yields null when no row matches.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.FileUploadProgress

import org.jetbrains.anko.db.select

internal class UploadProgressQuery(private val id: Int) : (SQLiteDatabase) -> FileUploadProgress? {
    override fun invoke(db: SQLiteDatabase): FileUploadProgress? = db.select(FileUploadProgress
            .TABLE_NAME)
            .whereArgs("${FileUploadProgress.COLUMN_ID} = {Id}",
                    "Id" to id).exec {  FileUploadProgressCursorParser(this) }
}
