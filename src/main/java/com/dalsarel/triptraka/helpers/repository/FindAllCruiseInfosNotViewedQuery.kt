/*
 * Loads every CruiseInfo row for one trip whose viewed column is 0, substituting tripId for the
 * {id} placeholder and handing the resulting cursor to FindAllCruiseInfosNotViewedParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.CruiseInfo
import org.jetbrains.anko.db.select

class FindAllCruiseInfosNotViewedQuery(private val tripId: String) :
  (SQLiteDatabase) -> List<CruiseInfo> {
  override fun invoke(db: SQLiteDatabase): List<CruiseInfo> {
    return db.select(CruiseInfo.TABLE_NAME)
      .whereArgs(
        "${CruiseInfo.COLUMN_TRIP_ID} = {id}" +
                " AND ${CruiseInfo.COLUMN_VIEWED} = 0",
        "id" to tripId
      )
      .exec(FindAllCruiseInfosNotViewedParser)
  }
}
