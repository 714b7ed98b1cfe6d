/*
 * Parses all cursor rows into TripUpdate objects through the constructor, and yields an empty list
 * when the cursor has no rows.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object FindTripUnsentPhotosCursor : (Cursor) -> List<TripUpdate> {
    override fun invoke(cursor: Cursor): List<TripUpdate> {
        return cursor.parseList(classParser())
    }
}
