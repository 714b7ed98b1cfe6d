/*
 * Turns every cursor row into a POI through its constructor; an empty cursor gives an empty list.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.POI
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

object PoiListBlock : (Cursor) -> List<POI> {
    override fun invoke(cursor: Cursor): List<POI> {
        return cursor.parseList(classParser())
    }
}
