/*
 * Deletes the CruiseInfo row whose id column equals the given id and returns the number of rows
 * removed, zero when nothing matched.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.CruiseInfo
import org.jetbrains.anko.db.delete

internal class DeleteCruiseInfoAction(var id: String) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // The {id} placeholder in the where clause is filled from the "id" pair, not by position.
        return db.delete(
            CruiseInfo.TABLE_NAME,
            "${CruiseInfo.COLUMN_CRUISEINFO_ID} = {id}",
            "id" to id)
    }

}
