/*
 * Looks up one email template by id and hands the cursor to FindEmailTemplateCursor, which gives
 * null when no row matches.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.EmailTemplate
import org.jetbrains.anko.db.select

internal class FindEmailTemplate(private val id: String) : (SQLiteDatabase) -> EmailTemplate? {
    override fun invoke(database: SQLiteDatabase): EmailTemplate? {
        // Anko fills the {id} placeholder by name and quotes the id string.
        return database.select(EmailTemplate.TABLE_NAME)
            .whereArgs("${EmailTemplate.COLUMN_ID} = {id}", "id" to id)
            .exec(FindEmailTemplateCursor)
    }
}
