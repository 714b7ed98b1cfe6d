/*
 * Looks up a waiver response for an id within a trip, or null if none is stored.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.WaiverResponse

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

internal class FindWaiverQuery(
    private val id: String,
    private val tripId: String) : (SQLiteDatabase) -> WaiverResponse? {
    override fun invoke(db: SQLiteDatabase) : WaiverResponse? {
        val parser = classParser<WaiverResponse>()
        // Only the id column is filtered, using the composite key id-tripId, so waiver 3 of trip
        // T1 is looked up as 3-T1.
        return db.select(WaiverResponse.TABLE_NAME)
                .whereArgs("${WaiverResponse.COLUMN_ID} = {id}", "id" to "$id-$tripId")
                .doExec()
                .use {
                    it.parseOpt(parser)
                }
    }
}
