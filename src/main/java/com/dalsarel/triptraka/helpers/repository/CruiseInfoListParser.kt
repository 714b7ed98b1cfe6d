/*
 * Maps every row of a cursor to a CruiseInfo with Anko's classParser, giving an empty list when
 * the cursor has no rows.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.CruiseInfo
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object CruiseInfoListParser : Function1<Cursor, List<CruiseInfo>> {
    override fun invoke(cursor: Cursor) = cursor.parseList(classParser<CruiseInfo>())
}
