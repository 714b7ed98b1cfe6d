/*
 * Reads a query cursor as one DailyCruiser: null for an empty cursor, an exception from parseOpt
 * for more than one row; the parser is built on each call.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor

import com.dalsarel.triptraka.models.DailyCruiser

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindDailyCruiseRowParser : (Cursor) -> DailyCruiser? {
    override fun invoke(cursor: Cursor) : DailyCruiser? {
        val parser = classParser<DailyCruiser>()

        val value : DailyCruiser? = cursor.parseOpt(parser)

        return value
    }
}
