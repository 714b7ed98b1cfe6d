/*
 * Writes one daily cruiser row for a trip. The instance holds the model and trip id from
 * construction and runs the insert only when it is invoked with an open database, returning the
 * new row id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.DailyCruiser

import org.jetbrains.anko.db.insert

internal class BrTripRepositoryStoreDailyCruise(
    private val dailyCruiser: DailyCruiser,
    private val tripId: String
) : (SQLiteDatabase) -> Long{
    override fun invoke(db: SQLiteDatabase): Long {
        // The trip id comes from the constructor rather than the model. Android's insert yields -1
        // when the row cannot be written.
        return db.insert(DailyCruiser.TABLE_NAME,
            DailyCruiser.COLUMN_DAILY_ID to dailyCruiser.id,
            DailyCruiser.COLUMN_TRIP_ID to tripId,
            DailyCruiser.COLUMN_TITLE to dailyCruiser.title,
            DailyCruiser.COLUMN_URL to dailyCruiser.url,
            DailyCruiser.COLUMN_DATE to dailyCruiser.date,
            DailyCruiser.COLUMN_DESCRIPTION to dailyCruiser.description,
            DailyCruiser.COLUMN_MD5 to dailyCruiser.md5hash,
            DailyCruiser.COLUMN_DAY to dailyCruiser.day,
            DailyCruiser.COLUMN_VIEWED to dailyCruiser.viewed)
    }
}
