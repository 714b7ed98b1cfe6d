/*
 * Turns every row of a trip cursor into a Trip and appends it to the caller's list. The list is
 * not cleared first, so repeated runs add to what it already holds.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.Trip
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

class AddTripsBlock(private val repository: TripRepository,
                    private val list: ArrayList<Trip>) : (Cursor) -> Unit {
    override fun invoke(cursor: Cursor) {
        val parser = cursor.parseList(classParser<Trip>())
        parser.forEach {
            // Only trips with a gpsId get a device, through one repository lookup per trip.
            if (it.gpsId != null) it.gpsDevice = repository.findGPSDevice(it.gpsId!!)
            list.add(it)
        }
    }
}
