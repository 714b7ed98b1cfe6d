/*
 * Fetches all CruiseInfo rows of one trip, whether viewed or not, with tripId bound to the {id}
 * placeholder, and parses them with FindAllCruiseInfosParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.CruiseInfo
import org.jetbrains.anko.db.select

class FindAllCruiseInfosQuery(private val tripId: String) :
  (SQLiteDatabase) -> List<CruiseInfo> {
  override fun invoke(db: SQLiteDatabase): List<CruiseInfo> {
    return db.select(CruiseInfo.TABLE_NAME)
      .whereArgs("${CruiseInfo.COLUMN_TRIP_ID} = {id}",
        "id" to tripId)
      .exec(FindAllCruiseInfosParser)
  }
}
