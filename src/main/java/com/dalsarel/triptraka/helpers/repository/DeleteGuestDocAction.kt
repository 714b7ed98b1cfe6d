/*
 * Deletes one GuestDoc row selected by its edoc id and returns the number of rows removed, zero
 * when none matched.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.GuestDoc
import org.jetbrains.anko.db.delete

internal class DeleteGuestDocAction(var id: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // Matching on COLUMN_EDOC_ID touches one document, while the trip-keyed variant removes
        // all of a trip's documents.
        return db.delete(
            GuestDoc.TABLE_NAME,
            "${GuestDoc.COLUMN_EDOC_ID} = {id}",
            "id" to id)
    }

}
