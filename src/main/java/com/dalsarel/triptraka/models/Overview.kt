/*
 * Pairs an Int banner with a description and implements Parcelable by hand, so createFromParcel
 * must read the Int and then the string, in the order writeToParcel writes them.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable

data class Overview(
    val banner: Int,
    val description: String
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(banner)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
       return 0
    }

    companion object CREATOR : Parcelable.Creator<Overview> {
        override fun createFromParcel(parcel: Parcel): Overview {
            // The !! throws if the string read back is null.
            return Overview(parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Overview?> {
            return arrayOfNulls(size)
        }
    }
}
