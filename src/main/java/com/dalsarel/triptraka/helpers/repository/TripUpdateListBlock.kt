/*
 * Maps every cursor row to a TripUpdate through its constructor; SelectTripPhotosBlock uses it for
 * the photos of one trip.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object TripUpdateListBlock : (Cursor) -> List<TripUpdate> {
    override fun invoke(cursor: Cursor): List<TripUpdate> {
        return cursor.parseList(classParser<TripUpdate>())
    }
}
