/*
 * Parses at most one cursor row into a POI, and returns null for an empty cursor.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.POI
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindPoiCursor : (Cursor) -> POI? {
    override fun invoke(cursor: Cursor): POI? {
        return cursor.parseOpt(classParser())
    }
}
