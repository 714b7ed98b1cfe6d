/*
 * Finds a guest by its id within one booking, returning null if that pair matches no row.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase

import com.dalsarel.triptraka.models.Guest

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

internal class FindGuestQuery(
    private val guestId: String,
    private val bookingId: String) : (SQLiteDatabase) -> Guest? {
    override fun invoke(db: SQLiteDatabase) : Guest? {
        val guestParser = classParser<Guest>()

        // The table and column names are string literals rather than model constants, so renaming
        // the table or its id and booking columns means editing these strings.
        return db.select("tbl_guest")
                .whereArgs("id = {id} AND booking = {bookingId}", "id" to guestId, "bookingId" to bookingId)
                .doExec()
                .use {
                    it.parseOpt(guestParser)
                }
    }
}
