/*
 * Inserts one POI as a row of the POI table, linked to the given trip id. It returns the result of
 * Anko's insert: the new row id, or -1 when SQLite rejects the row.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.POI

import org.jetbrains.anko.db.insert

/**
 * The trip id comes from the constructor, not from the POI itself.
 */
internal class StorePoiInsert(private val poi: POI,
                     private val tripId: String) : (SQLiteDatabase) -> Long? {
    override fun invoke(db: SQLiteDatabase): Long? = db.insert(POI.TABLE_NAME,
            POI.COLUMN_POI_ID to poi.id,
            POI.COLUMN_TRIP_ID to tripId,
            POI.COLUMN_NAME to poi.name,
            POI.COLUMN_IMAGE to poi.imageUrl,
            POI.COLUMN_DATE to poi.date,
            POI.COLUMN_DESCRIPTION to poi.description,
            POI.COLUMN_DAY to poi.day,
            POI.COLUMN_LAT to poi.latitude,
            POI.COLUMN_LONG to poi.longitude,
            POI.COLUMN_THUMBNAIL to poi.thumbnail,
            POI.COLUMN_DESTINATIONMAP to poi.destinationMap,
            POI.COLUMN_DESTINATIONMAP_THUMBNAIL to poi.destinationMapThumbnail)
}
