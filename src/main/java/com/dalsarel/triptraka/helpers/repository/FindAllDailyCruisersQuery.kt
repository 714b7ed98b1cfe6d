/*
 * Loads every DailyCruiser row for a trip regardless of viewed state, binding tripId to {id} and
 * parsing the result with FindAllDailyCruisersParser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.DailyCruiser
import org.jetbrains.anko.db.select

class FindAllDailyCruisersQuery(private val tripId: String) :
  (SQLiteDatabase) -> List<DailyCruiser> {
  override fun invoke(db: SQLiteDatabase): List<DailyCruiser> {
    return db.select(DailyCruiser.TABLE_NAME)
      .whereArgs("${DailyCruiser.COLUMN_TRIP_ID} = {id}", "id" to tripId)
      .exec(FindAllDailyCruisersParser)

  }
}
