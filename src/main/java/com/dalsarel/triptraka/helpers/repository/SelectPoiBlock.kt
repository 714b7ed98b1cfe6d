/*
 * Queries the POI table for the rows of one trip and passes the cursor to PoiListBlock, returning
 * its list of POI objects.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.POI
import org.jetbrains.anko.db.select

class SelectPoiBlock(private val tripId: String) : (SQLiteDatabase) -> List<POI> {
    override fun invoke(db: SQLiteDatabase): List<POI> {
        return db.select(POI.TABLE_NAME).whereArgs("${POI.COLUMN_TRIP_ID} = {id}", "id" to tripId).exec(PoiListBlock)
    }
}
