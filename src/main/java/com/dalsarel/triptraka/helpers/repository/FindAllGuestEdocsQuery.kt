/*
 * Fetches all GuestDoc rows that belong to one trip, substituting tripId for {id} in the filter
 * and parsing the cursor with FindAllGuestEdocsParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.GuestDoc
import org.jetbrains.anko.db.select

class FindAllGuestEdocsQuery(private val tripId: String) : (SQLiteDatabase) -> List<GuestDoc> {
    override fun invoke(db: SQLiteDatabase): List<GuestDoc> {
        return db.select(GuestDoc.TABLE_NAME)
          .whereArgs("${GuestDoc.COLUMN_TRIP_ID} = {id}", "id" to tripId)
            .exec(FindAllGuestEdocsParser)
    }
}
