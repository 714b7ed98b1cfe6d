/*
 * Deletes the POI rows of one trip and returns their count, with the same filter as DeletePoiBlock
 * under a different placeholder name.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.POI
import org.jetbrains.anko.db.delete

class DeleteTripPoiBlock(private val tripId: String) : (SQLiteDatabase) -> Int {
    override fun invoke(db: SQLiteDatabase): Int {
        return db.delete(POI.TABLE_NAME, "${POI.COLUMN_TRIP_ID} = {tripId}", "tripId" to tripId)
    }
}
