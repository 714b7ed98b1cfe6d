/*
 * Converts a cursor of cruise-info rows into a CruiseInfo list, one object per row, using Anko's
 * reflective class parser.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.CruiseInfo
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FindAllCruiseInfosParser : (Cursor) -> List<CruiseInfo> {
  override fun invoke(cursor: Cursor): List<CruiseInfo> {
    return cursor.parseList(classParser())
  }
}
