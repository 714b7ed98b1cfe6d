/*
 * Deletes all GuestDoc rows for one trip in a single statement and returns how many rows were
 * removed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.GuestDoc
import org.jetbrains.anko.db.delete

internal class DeleteGuestDocsAction(var tripId: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // Zero is returned, not an error, when the trip has no documents.
        return db.delete(
            GuestDoc.TABLE_NAME,
            "${GuestDoc.COLUMN_TRIP_ID} = {id}",
            "id" to tripId)
    }

}
