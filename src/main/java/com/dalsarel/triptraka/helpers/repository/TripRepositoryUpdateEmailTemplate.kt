/*
 * Writes an email template's HTML, last-check and last-modified values over its existing row, as a
 * one-argument function that runs against an already open SQLiteDatabase.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.Trip
import org.jetbrains.anko.db.update

internal class TripRepositoryUpdateEmailTemplate(
    private val emailTemplate: EmailTemplate
): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        // If no row matches the id, zero rows change and no error is raised; the row count from
        // exec is discarded.
        db.update(
            EmailTemplate.TABLE_NAME,
            Pair(EmailTemplate.COLUMN_HTML, emailTemplate.html),
            Pair(EmailTemplate.COLUMN_LAST_CHECK, emailTemplate.lastCheck),
            Pair(EmailTemplate.COLUMN_LAST_MODIFIED, emailTemplate.lastModified)
        ).whereArgs("${Trip.COLUMN_ID} = {id}", "id" to emailTemplate.id).exec()
    }
}
