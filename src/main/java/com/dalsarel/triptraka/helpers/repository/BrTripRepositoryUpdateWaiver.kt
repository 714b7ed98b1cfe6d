/*
 * Updates one stored waiver response for a trip and returns the number of rows changed.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.WaiverResponse

import org.jetbrains.anko.db.update

internal class BrTripRepositoryUpdateWaiver(
    private val waiverResponse: WaiverResponse,
    private val tripId: String
) : (SQLiteDatabase) -> Int{
    override fun invoke(db: SQLiteDatabase): Int {
        // The row key joins the waiver id and trip id with a dash, so waiver 12 on trip A7 matches
        // id 12-A7. The same waiver on another trip is a separate row. A null waiver id throws.
        return db.update(
            WaiverResponse.CREATOR.TABLE_NAME,
            WaiverResponse.CREATOR.COLUMN_NAME to waiverResponse.name,
            WaiverResponse.CREATOR.COLUMN_TITLE to waiverResponse.title,
            WaiverResponse.CREATOR.COLUMN_TERMS to waiverResponse.terms,
            WaiverResponse.CREATOR.COLUMN_ACCEPTED to waiverResponse.accepted
        ).whereArgs(
            "${WaiverResponse.CREATOR.COLUMN_ID} = {id}",
            "id" to "${waiverResponse.waiverId!!}-$tripId"
        ).exec()
    }

}
