/*
 * Looks up the Duration stored for one activity key within one trip and returns it, or null when
 * no row matches both the key and the trip id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Duration
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

internal class FindActivityDurationQuery(var key: String, var tripId: String) :
    Function1<SQLiteDatabase, Duration?> {
    override fun invoke(db: SQLiteDatabase) : Duration? {
        val query = db.select(Duration.TABLE_NAME)
                .whereArgs("${Duration.COLUMN_KEY} = {key} AND ${Duration.COLUMN_TRIP_ID} = {tripId}",
                        "key" to key,
                        "tripId" to tripId)
        val classParser = classParser<Duration>()
        // use closes the cursor even if parsing fails; parseOpt gives null for an empty cursor and
        // throws if more than one row matches.
        return query.doExec().use {  it.parseOpt(classParser) }
    }

}
