/*
 * Turns a cursor from the unviewed cruise-info query into CruiseInfo objects, building one per row
 * through Anko's reflection-based class parser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.CruiseInfo
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FindAllCruiseInfosNotViewedParser : (Cursor) -> List<CruiseInfo> {
  override fun invoke(cursor: Cursor): List<CruiseInfo> {
    return cursor.parseList(classParser())
  }
}
