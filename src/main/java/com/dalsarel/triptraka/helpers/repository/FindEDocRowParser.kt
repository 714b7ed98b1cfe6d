/*
 * Reads a query cursor as one GuestDoc, returning null if the cursor is empty; more than one row
 * makes parseOpt throw.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor

import com.dalsarel.triptraka.models.GuestDoc

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindEDocRowParser : (Cursor) -> GuestDoc? {
    override fun invoke(cursor: Cursor) : GuestDoc? {
        val parser = classParser<GuestDoc>()

        val value : GuestDoc? = cursor.parseOpt(parser)

        return value
    }
}
