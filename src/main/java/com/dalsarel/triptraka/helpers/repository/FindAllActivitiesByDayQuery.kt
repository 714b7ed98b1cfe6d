/*
 * Loads a trip's activities for one day and one point of interest, then attaches to each activity
 * its Duration, fetched through the repository by activity key and trip id.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.TripActivity
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

internal class FindAllActivitiesByDayQuery(private val tripId: String, private val day: Int, private val poiId: String,
                                           private val repository: BrTripRepository) :
        Function1<SQLiteDatabase, ArrayList<TripActivity>> {
        /**
         * Returns an empty list when no activity matches all three values: trip, day and point of
         * interest.
         */
        override fun invoke(db: SQLiteDatabase): ArrayList<TripActivity> {
                val results = ArrayList<TripActivity>()
                // No ORDER BY is given, so list order follows whatever order SQLite returns the
                // rows in.
                db.select(TripActivity.TABLE_NAME)
                        .whereArgs("${TripActivity.COLUMN_TRIP_ID} = {id} AND " +
                                "${TripActivity.COLUMN_DAY} = {day} AND " +
                                "${TripActivity.COLUMN_POI_ID} = {poiId}",
                                "id" to tripId,
                                "day" to day,
                                "poiId" to poiId)
                        .exec {
                                // exec runs this block on the open cursor and closes the cursor
                                // once the block finishes.
                                val classParser = classParser<TripActivity>()
                                val ads = this.parseList(classParser)
                                for (ad in ads) {
                                        // Each activity costs one extra duration query while the
                                        // cursor is still open; a null key throws here and the
                                        // activities parsed so far are not returned.
                                        val duration = repository.findActivityDuration(ad.key!!, tripId)
                                        ad.duration = duration
                                        results.add(ad)
                                }
                        }
                return results
        }

}
