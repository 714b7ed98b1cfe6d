/*
 * Maps a cursor of zero or one row to a GPSDevice, returning null for zero rows; more than one row
 * throws.
 */
package com.dalsarel.triptraka.helpers.repository

import android.database.Cursor
import com.dalsarel.triptraka.models.GPSDevice
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseOpt

internal object FindGPSDeviceCursor : (Cursor) -> GPSDevice? {
    override fun invoke(cursor: Cursor): GPSDevice? {
        return cursor.parseOpt(classParser())
    }
}
