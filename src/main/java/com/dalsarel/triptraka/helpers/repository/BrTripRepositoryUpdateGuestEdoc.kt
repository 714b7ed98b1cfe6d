/*
 * Refreshes a stored guest document row, found by id, with a new title and hash.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.GuestDoc

import org.jetbrains.anko.db.update

internal class BrTripRepositoryUpdateGuestEdoc(
    private val guestEdoc: GuestDoc
) : (SQLiteDatabase) -> Unit {
    /**
     * The URL and order columns keep their stored values. A null id throws, and an id that matches
     * no row updates nothing without notice.
     */
    override fun invoke(db: SQLiteDatabase) {
        //update edoc
        db.update(
            GuestDoc.TABLE_NAME,
            GuestDoc.COLUMN_TITLE to guestEdoc.title,
            GuestDoc.COLUMN_MD5 to guestEdoc.md5hash
        ).whereArgs(
            "${GuestDoc.COLUMN_EDOC_ID} = {id}",
            "id" to guestEdoc.id!!

        ).exec()
    }

}
