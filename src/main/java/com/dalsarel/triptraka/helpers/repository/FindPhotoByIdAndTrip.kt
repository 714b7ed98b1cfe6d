/*
 * Finds a trip update by photo id within one trip, so the same photo id in different trips cannot
 * collide; FindPhotoByIdAndTripCursor parses the result.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.select

internal class FindPhotoByIdAndTrip(private val id: Int, private val tripId: String) :
    (SQLiteDatabase) -> TripUpdate? {
    override fun invoke(database: SQLiteDatabase): TripUpdate? {
        // Both conditions must hold, and Anko resolves the placeholders by name rather than by
        // position.
        return database.select(TripUpdate.TABLE_NAME)
            .whereArgs(
                "${TripUpdate.COLUMN_PHOTO_ID} = {id} " +
                    "AND ${TripUpdate.COLUMN_TRIP_ID} = {tripId}",
                "id" to id,
                "tripId" to tripId,
                "id" to id
            ).exec(FindPhotoByIdAndTripCursor)
    }
}
