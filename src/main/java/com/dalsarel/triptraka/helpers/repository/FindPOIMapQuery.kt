/*
 * Loads the POI map result stored under a numeric id, or null if none is stored.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.POIMapResult

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

internal class FindPOIMapQuery(private val id : Int) : (SQLiteDatabase) -> POIMapResult? {
    override fun invoke(db: SQLiteDatabase) : POIMapResult? {
        val poiResultParser = classParser<POIMapResult>()

        // An Int argument is placed into the clause unquoted, so id 42 becomes a plain comparison
        // with 42; use closes the cursor after parsing.
        return db.select(POIMapResult.TABLE_NAME)
                .whereArgs("${POIMapResult.COLUMN_ID} = {id}", "id" to id)
                .doExec()
                .use {
                    it.parseOpt(poiResultParser)
                }
    }
}
