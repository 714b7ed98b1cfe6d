/*
 * Reads a query cursor as one TripActivity: null for an empty cursor, an exception from parseOpt
 * when more than one row comes back.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor

import com.dalsarel.triptraka.models.TripActivity

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindTripActivityRowParser : (Cursor) -> TripActivity? {
    override fun invoke(cursor: Cursor) : TripActivity? {
        val parser = classParser<TripActivity>()

        val value : TripActivity? = cursor.parseOpt(parser)

        return value
    }
}
