/*
 * Removes every POI belonging to the given trip id and returns the deleted row count, which is
 * zero when the trip had none.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.POI
import org.jetbrains.anko.db.delete

class DeletePoiBlock(private val tripId: String) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(POI.TABLE_NAME, "${POI.COLUMN_TRIP_ID} = {id}", "id" to tripId)
    }
}
