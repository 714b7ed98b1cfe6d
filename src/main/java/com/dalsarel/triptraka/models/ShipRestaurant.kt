/*
 * Carries a restaurant record's id, GPS device id and name, filled by Gson from capitalized JSON
 * keys and passed between Android components as a Parcelable. The companion object is the
 * Parcelable creator and also holds the table and column names used to store the record.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ShipRestaurant constructor(
        @SerializedName("Id")val id: String? = null,
        @SerializedName("GPSDeviceId")val gpsDeviceId: String? = null,
        @SerializedName("Name")val name: String? = null): Parcelable {

    companion object CREATOR : Parcelable.Creator<ShipRestaurant> {
        val TABLE_NAME = "tbl_restaurants"
        val COLUMN_ID = "id"
        val COLUMN_GPSDEVICE_ID = "gps_id"
        val COLUMN_NAME = "name"
        override fun createFromParcel(parcel: Parcel): ShipRestaurant {
            return ShipRestaurant(parcel)
        }

        override fun newArray(size: Int): Array<ShipRestaurant?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the three strings in the same order that writeToParcel writes them, so changing only
     * one of the two orders would swap fields on the receiving side.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    /**
     * Nullable fields are written as they are, and each comes back as null through readString.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(gpsDeviceId)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }
}
