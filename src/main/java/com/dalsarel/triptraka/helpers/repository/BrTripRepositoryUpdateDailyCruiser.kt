/*
 * Updates a stored daily cruiser row by its daily id, overwriting the title, hash, day, date,
 * description and viewed flag.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.DailyCruiser

import org.jetbrains.anko.db.update

internal class BrTripRepositoryUpdateDailyCruiser(
    private val dailyCruiser: DailyCruiser
) : (SQLiteDatabase) -> Unit{
    /**
     * The URL and trip id stay as they were first inserted. A null id throws before the update
     * runs. When no row matches, the call changes nothing and gives no sign, because the count is
     * discarded.
     */
    override fun invoke(db: SQLiteDatabase) {
        //update daily cruiser
            db.update(
                DailyCruiser.TABLE_NAME,
                DailyCruiser.COLUMN_TITLE to dailyCruiser.title,
                DailyCruiser.COLUMN_MD5 to dailyCruiser.md5hash,
                DailyCruiser.COLUMN_DAY to dailyCruiser.day,
                DailyCruiser.COLUMN_DATE to dailyCruiser.date,
                DailyCruiser.COLUMN_DESCRIPTION to dailyCruiser.description,
                DailyCruiser.COLUMN_VIEWED to dailyCruiser.viewed
            ).whereArgs(
                "${DailyCruiser.COLUMN_DAILY_ID} = {id}",
                "id" to dailyCruiser.id!!

            ).exec()

    }
}
