/*
 * Maps each row of an unviewed-offer cursor to an Offer through Anko's class parser, so a cursor
 * with no rows gives an empty list.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.Offer
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object FindAllCruiseOffersNotViewedParser : (Cursor) -> List<Offer> {
  override fun invoke(cursor: Cursor): List<Offer> {
    return cursor.parseList(classParser())
  }
}
