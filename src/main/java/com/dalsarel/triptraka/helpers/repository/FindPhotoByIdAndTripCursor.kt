/*
 * Reads a cursor of at most one row into a TripUpdate, and yields null when the photo-and-trip
 * query found nothing.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindPhotoByIdAndTripCursor : (Cursor) -> TripUpdate? {
    override fun invoke(cursor: Cursor): TripUpdate? {
        return cursor.parseOpt(classParser())
    }
}
