/*
 * Deletes one stored WaiverResponse and returns the rows removed, zero when the pair matched
 * nothing.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.WaiverResponse
import org.jetbrains.anko.db.delete

internal class DeleteWaiverAction(var waiverId: String, var tripId: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // The stored id joins both values with a hyphen, so waiverId "w7" and tripId "t3" match
        // the row "w7-t3".
        return db.delete(
            WaiverResponse.TABLE_NAME,
            "${WaiverResponse.COLUMN_ID} = {id}",
            "id" to "$waiverId-$tripId")
    }

}
