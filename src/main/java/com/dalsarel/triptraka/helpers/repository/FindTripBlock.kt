/*
 * Looks up one trip by id and stores it in a shared reference. The block returns nothing, so the
 * caller reads the result from the reference after it runs.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.Trip
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.db.select

class FindTripBlock(private val trip: Ref.ObjectRef<Trip?>,
                    private val id: String,
                    private val repository: TripRepository) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        trip.element = db.select(Trip.TABLE_NAME).whereArgs("${Trip.COLUMN_ID} = {Id}", "Id" to id).exec { FindTripParserBlock(this) }
        trip.element?.apply {
            // A found trip with a gpsId gets its device filled in; when no row matches, the
            // reference stays null.
            if (gpsId != null) trip.element!!.gpsDevice = repository.findGPSDevice(trip.element!!.gpsId!!)
        }
    }
}
