/*
 * Maps every row of an email template cursor to an EmailTemplate through its constructor, giving
 * an empty list when the cursor has no rows.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.EmailTemplate
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object EmailTemplateListBlock : (Cursor) -> List<EmailTemplate> {
    override fun invoke(cursor: Cursor): List<EmailTemplate> {
        return cursor.parseList(classParser<EmailTemplate>())
    }
}
