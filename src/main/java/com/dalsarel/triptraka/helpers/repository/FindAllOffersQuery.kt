/*
 * Returns every Offer of a trip without the viewed or notification filters used by
 * FindAllCruiseOffersNotViewedQuery, parsing the rows inline into Offer objects.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Offer
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.select

class FindAllOffersQuery(private val tripId: String) :
  (SQLiteDatabase) -> List<Offer> {
  override fun invoke(db: SQLiteDatabase): List<Offer> {
    return db.select(Offer.TABLE_NAME)
      .whereArgs("${Offer.COLUMN_TRIPID} = {id}", "id" to tripId)
      .parseList(classParser())
  }
}
