/*
 * Inserts one upload-progress row keyed by the upload's sync id and returns Anko's insert result:
 * the row id, or -1 on failure.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.FileUploadProgress

import org.jetbrains.anko.db.insert

internal class StoreUploadProgressInsert(private val fileUploadProgress: FileUploadProgress) :
        (SQLiteDatabase) -> Long? {
    override fun invoke(db: SQLiteDatabase): Long? {
        // The !! throws NullPointerException when syncId is null, before anything is inserted.
        return db.insert(FileUploadProgress.TABLE_NAME, FileUploadProgress.COLUMN_ID to fileUploadProgress.syncId!!,
                FileUploadProgress.COLUMN_PROGRESS to fileUploadProgress.progress
        )
    }
}
