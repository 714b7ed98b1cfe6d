/*
 * Turns a cursor into at most one EmailTemplate by mapping its columns onto the class constructor;
 * an empty cursor yields null.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.EmailTemplate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindEmailTemplateCursor : (Cursor) -> EmailTemplate? {
    override fun invoke(cursor: Cursor): EmailTemplate? {
        return cursor.parseOpt(classParser())
    }
}
