/*
 * Fetches one GPS device by id and passes the cursor to FindGPSDeviceCursor, so a missing device
 * comes back as null rather than an error.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.sqlite.SQLiteDatabase
import com.dalsarel.triptraka.models.GPSDevice
import org.jetbrains.anko.db.select

internal class FindGPSDevice(private val id: String) : (SQLiteDatabase) -> GPSDevice? {
    override fun invoke(database: SQLiteDatabase): GPSDevice? {
        return database.select(GPSDevice.TABLE_NAME)
            .whereArgs("${GPSDevice.COLUMN_ID} = {id}", GPSDevice.COLUMN_ID to id)
            .exec(FindGPSDeviceCursor)
    }
}
