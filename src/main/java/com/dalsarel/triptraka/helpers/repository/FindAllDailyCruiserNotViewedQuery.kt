/*
 * Returns the DailyCruiser rows of one trip whose viewed column is 0. The tripId value replaces
 * {id} in the where clause, and FindAllDailyCruiserNotViewedParser turns the cursor into objects.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.DailyCruiser
import org.jetbrains.anko.db.select

class FindAllDailyCruiserNotViewedQuery(private val tripId: String) :
  (SQLiteDatabase) -> List<DailyCruiser> {
  override fun invoke(db: SQLiteDatabase): List<DailyCruiser> {
    return db.select(DailyCruiser.TABLE_NAME)
      .whereArgs("${DailyCruiser.COLUMN_TRIP_ID} = {id}" +
              " AND ${DailyCruiser.COLUMN_VIEWED} = 0", "id" to tripId)
      .exec(FindAllDailyCruiserNotViewedParser)

  }
}
