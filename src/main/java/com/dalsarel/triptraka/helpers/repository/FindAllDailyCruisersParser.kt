/*
 * Turns a cursor of daily-cruiser rows into DailyCruiser objects, one per row, through Anko's
 * reflective class parser, so a cursor with no rows gives an empty list.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.DailyCruiser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FindAllDailyCruisersParser :
  (Cursor) -> List<DailyCruiser> {

  override fun invoke(cursor: Cursor): List<DailyCruiser> {
    return cursor.parseList(classParser())
  }

}
