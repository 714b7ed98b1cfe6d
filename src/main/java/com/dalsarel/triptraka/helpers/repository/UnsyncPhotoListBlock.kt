/*
 * Parses every cursor row into a TripUpdate in the same way as TripUpdateListBlock;
 * SelectUnsyncPhotosBlock passes it the status 1 rows.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.TripUpdate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object UnsyncPhotoListBlock : (Cursor) -> List<TripUpdate> {
    override fun invoke(cursor: Cursor): List<TripUpdate> {
        return cursor.parseList(classParser<TripUpdate>())
    }
}
