/*
 * Parses each cursor row into a TripUpdate but applies no filter itself, so any filtering comes
 * from the query that produced the cursor.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FilteredUnsyncPhotoListBlock : (Cursor) -> List<TripUpdate> {
    override fun invoke(cursor: Cursor): List<TripUpdate> {
        return cursor.parseList(classParser<TripUpdate>())
    }
}
