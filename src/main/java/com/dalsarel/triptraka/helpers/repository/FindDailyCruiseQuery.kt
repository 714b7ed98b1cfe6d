/*
 * Fetches the daily cruiser row that matches both an id and a trip id, writing the id to the debug
 * log first, and reads it through FindDailyCruiseRowParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.dalsarel.triptraka.models.DailyCruiser

import org.jetbrains.anko.db.select

internal class FindDailyCruiseQuery(
    private val id: String,
    private val tripId: String) : (SQLiteDatabase) -> DailyCruiser? {
    override fun invoke(db: SQLiteDatabase) : DailyCruiser? {
        Log.d("PHOTO_ID", id)
        // Both string values are quoted, with embedded quotes doubled, before they replace the
        // placeholders; no match yields null.
        return db.select(DailyCruiser.TABLE_NAME)
            .whereArgs("${DailyCruiser.COLUMN_DAILY_ID} = {id}" +
                    " AND " +
                    "${DailyCruiser.COLUMN_TRIP_ID} = {tripId}",
                    "id" to id,
                    "tripId" to tripId,
                    "id" to id
             ).exec(FindDailyCruiseRowParser)
    }
}
