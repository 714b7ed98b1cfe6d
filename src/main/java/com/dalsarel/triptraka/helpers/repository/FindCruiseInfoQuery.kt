/*
 * Fetches the cruise info row that has a given id within a given trip, and hands the cursor to
 * FindCruiseInfoRowParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.CruiseInfo

import org.jetbrains.anko.db.select

internal class FindCruiseInfoQuery(
    private val id: String,
    private val tripId: String) : (SQLiteDatabase) -> CruiseInfo? {
    /**
     * Pairs go into a map keyed by name, so the repeated id pair just sets the same value again;
     * string values are quoted before substitution.
     */
    override fun invoke(db: SQLiteDatabase) = db.select(CruiseInfo.TABLE_NAME)
           .whereArgs(
                "${CruiseInfo.COLUMN_CRUISEINFO_ID} = {id}" +
                        " AND " +
                        "${CruiseInfo.COLUMN_TRIP_ID} = {tripId}",
                "id" to id,
                "tripId" to tripId,
                "id" to id
            )
            .exec(FindCruiseInfoRowParser)
}
