/*
 * Loads all WaiverResponse rows for one trip by filtering the trip id column with tripId bound to
 * {id}. The class parser then maps each row to a WaiverResponse.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.WaiverResponse
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.select

class FindAllWaiversQuery(private val tripId: String) :
    (SQLiteDatabase) -> List<WaiverResponse> {
    override fun invoke(db: SQLiteDatabase): List<WaiverResponse> {
        return db.select(WaiverResponse.TABLE_NAME)
            .whereArgs("${WaiverResponse.COLUMN_TRIPID} = {id}", "id" to tripId)
            .parseList(classParser())
    }
}
