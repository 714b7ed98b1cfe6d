/*
 * Updates the check time, last-modified date, online check-in flag and polling frequency stored in
 * one trip's status row.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripStatus
import org.jetbrains.anko.db.update

internal class TripRepositoryUpdateTripStatus(
    private val tripStatus: TripStatus,
    private val tripId: String
): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        // The row is picked by the separate tripId argument; nothing in the TripStatus object is
        // used to locate it.
        db.update(
            TripStatus.TABLE_NAME,
            Pair(TripStatus.COLUMN_LAST_CHECKED, tripStatus.lastCheck),
            Pair(TripStatus.COLUMN_LAST_MODIFIED, tripStatus.lastModifiedDate),
            Pair(TripStatus.COLUMN_ONLINE_CHECKIN_COMPLETED, tripStatus.onlineCheckinCompleted),
            Pair(TripStatus.COLUMN_POLLING_FREQUENCY, tripStatus.pollingFrequency)
        ).whereArgs(
            "${TripStatus.COLUMN_ID} = {id}",
            "id" to tripId
        ).exec()
    }
}
