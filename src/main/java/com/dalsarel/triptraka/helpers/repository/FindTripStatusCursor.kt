/*
 * Maps a cursor of zero or one row to a TripStatus, and gives null for zero rows.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.TripStatus
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindTripStatusCursor : (Cursor) -> TripStatus? {
    override fun invoke(cursor: Cursor): TripStatus? {
        return cursor.parseOpt(classParser())
    }
}
