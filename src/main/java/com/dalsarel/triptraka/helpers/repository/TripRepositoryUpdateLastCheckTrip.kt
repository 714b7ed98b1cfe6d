/*
 * Sets only the last-check column of one trip row to the date text as given, unparsed; unlike the
 * full trip update, it leaves every other column alone.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Trip
import org.jetbrains.anko.db.update

internal class TripRepositoryUpdateLastCheckTrip(
    private val dateCheck: String,
    private val tripId: String
): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        db.update(
            Trip.TABLE_NAME,
            Pair(Trip.COLUMN_LAST_CHECK, dateCheck)
        ).whereArgs(
            "${Trip.COLUMN_ID} = {id}",
            "id" to tripId
        ).exec()
    }
}
