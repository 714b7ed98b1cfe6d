/*
 * Sets the last check value of one email template row, matched by its id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.EmailTemplate

import org.jetbrains.anko.db.update

internal class BrTripRepositoryUpdateLastCheckEmailTemplate(
    private val emailTemplate: EmailTemplate
) : (SQLiteDatabase) -> Unit{
    override fun invoke(db: SQLiteDatabase) {
        // Only that one column changes. The affected row count is not returned, so callers cannot
        // tell whether any row matched.
        db.update(
            EmailTemplate.TABLE_NAME,
            EmailTemplate.COLUMN_LAST_CHECK to emailTemplate.lastCheck
        ).whereArgs(
            "${EmailTemplate.COLUMN_ID} = {id}",
            "id" to emailTemplate.id
        ).exec()
    }
}
