/*
 * Finds a trip update by its row id column rather than by photo id, and parses the single result
 * through FindPhotoByAutoIdCursor.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.select

internal class FindPhotoByAutoId(private val autoId: Int) : (SQLiteDatabase) -> TripUpdate? {
    override fun invoke(database: SQLiteDatabase): TripUpdate? {
        // autoId is an Int, so Anko fills the placeholder without quotes.
        return database.select(TripUpdate.TABLE_NAME)
            .whereArgs(
                "${TripUpdate.COLUMN_ID} = {id}",
                "id" to autoId
            ).exec(FindPhotoByAutoIdCursor)
    }
}
