/*
 * Deletes a single DailyCruiser row matched on its daily id and returns the count of removed rows,
 * zero when the id is absent.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.DailyCruiser
import org.jetbrains.anko.db.delete

internal class DeleteDailyCruiserAction(var id: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // Matching on COLUMN_DAILY_ID touches one entry, unlike the trip-wide delete keyed on
        // COLUMN_TRIP_ID.
        return db.delete(
            DailyCruiser.TABLE_NAME,
            "${DailyCruiser.COLUMN_DAILY_ID} = {id}",
            "id" to id)
    }

}
