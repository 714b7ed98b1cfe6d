/*
 * Loads every activity of a trip, across all days, and fills in each activity's Duration through
 * the repository's per-key lookup before returning the list.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripActivity
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

internal class FindAllActivitiesQuery(private val tripId: String, private val repository: BrTripRepository) :
        Function1<SQLiteDatabase, ArrayList<TripActivity>> {
        override fun invoke(db: SQLiteDatabase): ArrayList<TripActivity> {
                // Stays empty if the trip has no activity rows, since the loop below is then never
                // entered.
                val results = ArrayList<TripActivity>()
                db.select(TripActivity.TABLE_NAME)
                        .whereArgs("${TripActivity.COLUMN_TRIP_ID} = {id}",
                                "id" to tripId)
                        .exec {
                                val classParser = classParser<TripActivity>()
                                val ads = this.parseList(classParser)
                                for (ad in ads) {
                                        // One duration query runs per activity, and a null key
                                        // throws a NullPointerException that stops the whole load.
                                        val duration = repository.findActivityDuration(ad.key!!, tripId)
                                        ad.duration = duration
                                        results.add(ad)
                                }
                        }
                return results
        }
}
