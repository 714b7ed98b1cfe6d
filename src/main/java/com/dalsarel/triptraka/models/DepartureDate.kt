/*
 * Carries one departure option between Android components as a Parcelable, with Gson annotations
 * naming the JSON keys for its fields. The only constructor reads each field from a Parcel, and
 * writeToParcel writes them back in the same order. A Parcel is read by position, so the two
 * sequences must stay in step.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

class DepartureDate protected constructor(parcel: Parcel) : Parcelable {
    @SerializedName("Id")
    val id: String?

    @SerializedName("Name")
    val name: String?

    @SerializedName("Description")
    val description: String?

    @SerializedName("Code")
    val code: String?

    @SerializedName("StartDate")
    val startDate: String?

    @SerializedName("Days")
    val days: Int

    /**
     * Order must match writeToParcel exactly; swapping two readString calls would silently put,
     * for example, the name into id.
     */
    init {
        id = parcel.readString()
        name = parcel.readString()
        description = parcel.readString()
        code = parcel.readString()
        startDate = parcel.readString()
        days = parcel.readInt()
    }

    val departureDateReadable: String
        get() = Utils.getReadableDate(startDate)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(code)
        dest.writeString(startDate)
        dest.writeInt(days)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR exposes the static CREATOR field that Parcelable
     * requires, so the system can rebuild instances through createFromParcel.
     */
    companion object CREATOR : Parcelable.Creator<DepartureDate> {
        override fun createFromParcel(parcel: Parcel): DepartureDate {
            return DepartureDate(parcel)
        }

        override fun newArray(size: Int): Array<DepartureDate?> {
            return arrayOfNulls(size)
        }
    }
}
