/*
 * Inserts one cruise info row for a trip and returns the result of the insert: the new row id, or
 * -1 when SQLite rejects the row.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.CruiseInfo

import org.jetbrains.anko.db.insert

internal class StoreCruiseInfoQuery(
    private val cruiseInfo: CruiseInfo,
    private val tripId: String) : (SQLiteDatabase) -> Long? {
    /**
     * The trip id comes from the constructor, not from cruiseInfo; it and the id column are the
     * two keys that FindCruiseInfoQuery filters on.
     */
    override fun invoke(db: SQLiteDatabase)
            = db.insert(CruiseInfo.TABLE_NAME,
                CruiseInfo.COLUMN_CRUISEINFO_ID to cruiseInfo.id,
                CruiseInfo.COLUMN_TRIP_ID to tripId,
                CruiseInfo.COLUMN_TITLE to cruiseInfo.title,
                CruiseInfo.COLUMN_URL to cruiseInfo.url,
                CruiseInfo.COLUMN_DESCRIPTION to cruiseInfo.description,
                CruiseInfo.COLUMN_MD5 to cruiseInfo.md5hash,
                CruiseInfo.COLUMN_DATE_CREATED to cruiseInfo.dateCreated,
                CruiseInfo.COLUMN_DATE_MODIFIED to cruiseInfo.dateModified,
                CruiseInfo.COLUMN_VIEWED to cruiseInfo.viewed
                )

}
