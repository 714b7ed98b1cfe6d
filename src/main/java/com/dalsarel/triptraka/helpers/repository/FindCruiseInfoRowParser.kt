/*
 * Turns a query cursor into one CruiseInfo, or null when the cursor holds no row; a cursor with
 * more than one row makes parseOpt throw.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor

import com.dalsarel.triptraka.models.CruiseInfo

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindCruiseInfoRowParser : (Cursor) -> CruiseInfo? {
    override fun invoke(cursor: Cursor) : CruiseInfo? {
        val parser = classParser<CruiseInfo>()

        val value : CruiseInfo? = cursor.parseOpt(parser)

        return value
    }
}
