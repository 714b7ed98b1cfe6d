/*
 * Fetches the trip activity stored under a key for a given trip, reading the result with
 * FindTripActivityRowParser, which gives null when nothing matches.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.TripActivity

import org.jetbrains.anko.db.select

internal class FindTripActivityQuery(
    private val key: String,
    private val tripId: String) : (SQLiteDatabase) -> TripActivity? {
    override fun invoke(db: SQLiteDatabase)
            = db.select(TripActivity.TABLE_NAME)
        .whereArgs("${TripActivity.COLUMN_KEY} = {key}" +
                " AND " +
                "${TripActivity.COLUMN_TRIP_ID} = {tripId}",
                "key" to key,
                "tripId" to tripId
         ).exec(FindTripActivityRowParser)
}
