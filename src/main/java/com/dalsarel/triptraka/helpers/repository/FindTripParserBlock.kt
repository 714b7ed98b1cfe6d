/*
 * Reads at most one Trip from the cursor and returns null when the query matched no row.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.Trip
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

object FindTripParserBlock : (Cursor) -> Trip? {
    override fun invoke(cursor: Cursor): Trip? {
        return cursor.parseOpt(classParser())
    }
}
