/*
 * Maps each cursor row to a GuestDoc through Anko's class parser, which passes the columns by
 * position to a GuestDoc constructor.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.GuestDoc
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FindAllGuestEdocsParser : (Cursor) -> List<GuestDoc> {
    override fun invoke(cursor: Cursor): List<GuestDoc> {
        return cursor.parseList(classParser())
    }
}
