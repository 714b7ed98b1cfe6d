/*
 * Saves only the progress value of one file-upload progress row, selecting the row by the progress
 * record's sync id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.FileUploadProgress
import com.dalsarel.triptraka.models.Trip
import org.jetbrains.anko.db.update

internal class TripRepositoryUpdateProgress(
    private val fileUploadProgress: FileUploadProgress,
): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        // A null syncId makes !! throw before the update executes.
        db.update(
            FileUploadProgress.TABLE_NAME,
            Pair(FileUploadProgress.COLUMN_PROGRESS, fileUploadProgress.progress)
        ).whereArgs("${Trip.COLUMN_ID} = {id}", "id" to fileUploadProgress.syncId!!).exec()
    }
}
