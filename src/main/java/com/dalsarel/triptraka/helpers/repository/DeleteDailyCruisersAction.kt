/*
 * Deletes every DailyCruiser row belonging to the given trip and returns how many were removed,
 * which can be any number including zero.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.DailyCruiser
import org.jetbrains.anko.db.delete

internal class DeleteDailyCruisersAction(var tripId: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // Keyed on the trip id column, so all of the trip's entries go in one statement.
        return db.delete(
            DailyCruiser.TABLE_NAME,
            "${DailyCruiser.COLUMN_TRIP_ID} = {id}",
            "id" to tripId)
    }

}
