/*
 * Looks up a point of interest by id within one trip, and returns null through FindPoiCursor when
 * no row has that id and trip pair.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.POI
import org.jetbrains.anko.db.select

internal class FindPoi(private val id: String, private val tripId: String) : (SQLiteDatabase) -> POI? {
    override fun invoke(database: SQLiteDatabase): POI? {
        // id and tripId are strings, so Anko quotes each one when it fills the placeholders.
        return database.select(POI.TABLE_NAME)
            .whereArgs(
                "${POI.COLUMN_ID} = {id} AND ${POI.COLUMN_TRIP_ID} = {tripId}",
                "id" to id,
                "tripId" to tripId
            ).exec(FindPoiCursor)
    }
}
