/*
 * Selects the Offer rows of one trip that are unviewed (viewed column 0) and flagged for app
 * notification (column 1). A row must meet all three conditions, and the cursor then goes to
 * FindAllCruiseOffersNotViewedParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Offer
import org.jetbrains.anko.db.select

class FindAllCruiseOffersNotViewedQuery(private val tripId: String) :
    (SQLiteDatabase) -> List<Offer> {
    override fun invoke(db: SQLiteDatabase): List<Offer> {
        return db.select(Offer.TABLE_NAME)
          .whereArgs(
            "${Offer.COLUMN_TRIPID} = {id} AND " +
              "${Offer.COLUMN_VIEWED} = 0 AND " +
              "${Offer.COLUMN_SEND_NOTIFICATION_TO_APP} = 1",
            "id" to tripId
          )
            .exec(FindAllCruiseOffersNotViewedParser)
    }
}
