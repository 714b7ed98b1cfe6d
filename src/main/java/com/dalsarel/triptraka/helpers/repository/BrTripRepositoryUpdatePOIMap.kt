/*
 * Updates the path, hash and thumbnail of one POI map row found by id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.POIMapResult

import org.jetbrains.anko.db.update

internal class BrTripRepositoryUpdatePOIMap(
    private val poiMap: POIMapResult
) : (SQLiteDatabase) -> Unit{
    override fun invoke(db: SQLiteDatabase) {

        // A null id throws before the statement runs, and the updated row count is discarded.
        db.update(
            POIMapResult.TABLE_NAME,
            POIMapResult.COLUMN_PATH to poiMap.path,
            POIMapResult.COLUMN_MD5 to poiMap.md5,
            POIMapResult.COLUMN_THUMBNAIL to poiMap.thumbnail
        ).whereArgs(
            "${POIMapResult.COLUMN_ID} = {id}",
            "id" to poiMap.id!!
        ).exec()
    }
}
