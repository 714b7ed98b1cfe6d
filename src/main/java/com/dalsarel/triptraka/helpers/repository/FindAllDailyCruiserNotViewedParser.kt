/*
 * Builds a DailyCruiser list from a cursor, one instance per row, with Anko's class parser
 * matching the row's columns to a DailyCruiser constructor.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.DailyCruiser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FindAllDailyCruiserNotViewedParser :
  (Cursor) -> List<DailyCruiser> {

  override fun invoke(cursor: Cursor): List<DailyCruiser> {
    return cursor.parseList(classParser())
  }

}
