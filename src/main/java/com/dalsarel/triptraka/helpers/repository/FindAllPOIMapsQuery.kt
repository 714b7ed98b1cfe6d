/*
 * Looks up the POIMapResult rows whose POI key column equals poiKey, substituting it for {id}, and
 * builds one POIMapResult per row through Anko's class parser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.POIMapResult
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.select

class FindAllPOIMapsQuery(private val poiKey: String) :
  (SQLiteDatabase) -> List<POIMapResult> {
  override fun invoke(db: SQLiteDatabase): List<POIMapResult> {
    return db.select(POIMapResult.TABLE_NAME)
      .whereArgs("${POIMapResult.COLUMN_POIKEY} = {id}", "id" to poiKey)
      .parseList(classParser())
  }
}
