/*
 * Deletes the POIMapResult row with the given integer id and returns how many rows were removed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.POIMapResult
import org.jetbrains.anko.db.delete

internal class DeletePoiMapAction(var id: Int) :
        Function1<SQLiteDatabase, Int> {
    override fun invoke(db: SQLiteDatabase) : Int {
        // Because the id is an Int, Anko writes it into the clause without quotes.
        return db.delete(
            POIMapResult.TABLE_NAME,
            "${POIMapResult.COLUMN_ID} = {id}",
            "id" to id)
    }

}
