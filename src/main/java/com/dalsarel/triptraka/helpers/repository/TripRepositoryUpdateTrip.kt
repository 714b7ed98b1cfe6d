/*
 * Overwrites every listed trip column, from name and dates to image and both check stamps, with
 * the values held in the given Trip, matched by its id. A null field is stored as NULL rather than
 * skipped, so the Trip must hold current values for every listed column.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Trip
import org.jetbrains.anko.db.update

internal class TripRepositoryUpdateTrip(
    private val trip: Trip
): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        // Because both check stamps are written, a Trip read before a single-column last-check
        // update will put the older stamp back.
        db.update(
            Trip.TABLE_NAME,
            Pair(Trip.COLUMN_LAST_MODIFIED, trip.lastModified),
            Pair(Trip.COLUMN_START_DATE, trip.startDate),
            Pair(Trip.COLUMN_END_DATE, trip.endDate),
            Pair(Trip.COLUMN_NAME, trip.name),
            Pair(Trip.COLUMN_CODE, trip.code),
            Pair(Trip.COLUMN_START_TIMEZONE, trip.startTimezone),
            Pair(Trip.COLUMN_END_TIMEZONE, trip.endTimezone),
            Pair(Trip.COLUMN_DESCRIPTION, trip.description),
            Pair(Trip.COLUMN_ISHIDDEN, trip.isHidden),
            Pair(Trip.COLUMN_ISLOADCOMPLETED, trip.isLoadCompleted),
            Pair(Trip.COLUMN_IMAGE, trip.image),
            Pair(Trip.COLUMN_THUMBNAIL, trip.thumbnail),
            Pair(Trip.COLUMN_LAST_FEATURE_CHECK, trip.lastFeatureCheck),
            Pair(Trip.COLUMN_LAST_CHECK, trip.lastTripCheck)
        ).whereArgs(
            "${Trip.COLUMN_ID} = {id}",
            "id" to trip.id!!
        ).exec()
    }
}
