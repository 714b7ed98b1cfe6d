/*
 * Rewrites the stored cruise info row whose id matches the model's id, changing only the listed
 * columns.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.CruiseInfo

import org.jetbrains.anko.db.update

internal class BrTripRepositoryUpdateCruiseInfo(
    private val cruiseInfo: CruiseInfo
) : (SQLiteDatabase) -> Unit{
    /**
     * The row count from exec is dropped, so a missing row goes unnoticed and nothing is inserted
     * in its place. A null id throws before any SQL runs. The {id} placeholder in the where clause
     * is filled from the pair named id.
     */
    override fun invoke(db: SQLiteDatabase) {
        //update cruise info
            db.update(
                CruiseInfo.TABLE_NAME,
                CruiseInfo.COLUMN_TITLE to cruiseInfo.title,
                CruiseInfo.COLUMN_MD5 to cruiseInfo.md5hash,
                CruiseInfo.COLUMN_DESCRIPTION to cruiseInfo.description,
                CruiseInfo.COLUMN_DATE_CREATED to cruiseInfo.dateCreated,
                CruiseInfo.COLUMN_DATE_MODIFIED to cruiseInfo.dateModified,
                CruiseInfo.COLUMN_VIEWED to cruiseInfo.viewed
            ).whereArgs(
                "${CruiseInfo.COLUMN_CRUISEINFO_ID} = {id}",
                "id" to cruiseInfo.id!!

            ).exec()

    }
}
