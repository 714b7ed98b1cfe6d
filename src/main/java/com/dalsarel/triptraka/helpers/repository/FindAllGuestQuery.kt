/*
 * Lists the guests of one booking from the tbl_guest table, matching its booking column against
 * bookingNumber and parsing the rows inline with Anko's class parser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Guest
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.select

class FindAllGuestQuery(private val bookingNumber: String) : (SQLiteDatabase) -> List<Guest> {
    override fun invoke(db: SQLiteDatabase): List<Guest> {
        return db.select("tbl_guest")
          .whereArgs("booking = {id}", "id" to bookingNumber)
            .parseList(classParser())
    }
}
