/*
 * Fetches the guest document with a given id within a trip by running a select on an open database
 * and reading the cursor with FindEDocRowParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.GuestDoc

import org.jetbrains.anko.db.select

internal class FindEDocQuery(
    private val id: String,
    private val tripId: String) : (SQLiteDatabase) -> GuestDoc? {
    /**
     * No matching row gives null.
     */
    override fun invoke(db: SQLiteDatabase)
            = db.select(GuestDoc.TABLE_NAME)
        .whereArgs("${GuestDoc.COLUMN_EDOC_ID} = {id}" +
                " AND " +
                "${GuestDoc.COLUMN_TRIP_ID} = {tripId}",
                "id" to id,
                "tripId" to tripId,
                "id" to id
         ).exec(FindEDocRowParser)
}
