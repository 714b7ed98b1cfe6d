/*
 * Inserts one guest document row linked to the given trip id. The values are held until the
 * instance is invoked as a function of the database.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.GuestDoc

import org.jetbrains.anko.db.insert

internal class BrTripRepositoryStoreEdoc(
    private val guestDoc: GuestDoc,
    private val tripId: String
) : (SQLiteDatabase) -> Long {
    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    override fun invoke(db: SQLiteDatabase): Long {
        //insert edoc
        return db.insert(
            GuestDoc.TABLE_NAME,
            GuestDoc.COLUMN_EDOC_ID to guestDoc.id,
            GuestDoc.COLUMN_TRIP_ID to tripId,
            GuestDoc.COLUMN_TITLE to guestDoc.title,
            GuestDoc.COLUMN_URL to guestDoc.url,
            GuestDoc.COLUMN_MD5 to guestDoc.md5hash,
            GuestDoc.COLUMN_ORDER to guestDoc.order
        )
    }
}
