/*
 * Clears a trip's daily activity data by deleting every TripActivity row for the trip id and then
 * every Duration row for the same trip id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Duration
import com.dalsarel.triptraka.models.TripActivity
import org.jetbrains.anko.db.delete

internal class DeleteDailyActivityAction(var tripId: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        db.delete(TripActivity.TABLE_NAME,
            "${TripActivity.COLUMN_TRIP_ID} = {id}",
            "id" to tripId)
        // Only the Duration delete count is returned, so a trip with activities but no durations
        // reports zero even though activity rows were removed.
        return db.delete(Duration.TABLE_NAME,
            "${Duration.COLUMN_TRIP_ID} = {id}",
            "id" to tripId)
    }

}
