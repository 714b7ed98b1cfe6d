/*
 * Turns every row of a cursor into a TripUpdate with Anko's reflective classParser; an empty
 * cursor gives an empty list.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor

import com.dalsarel.triptraka.models.TripUpdate

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object TripUpdateCursorParser : (Cursor) -> List<TripUpdate> {
    override fun invoke(cursor: Cursor) = cursor.parseList(classParser<TripUpdate>())
}
