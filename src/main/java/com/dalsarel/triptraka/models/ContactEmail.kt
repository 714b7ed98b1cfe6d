package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable

/**
 * An email address read from the device contacts. checked is the row's selection state; it is
 * parcelled with the name and address.
 */
class ContactEmail(
    var name: String,
    var email: String?
) : Parcelable {

    @get:JvmName("isChecked")
    var checked: Boolean = false

    /**
     * Fields must be read in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()) {
        checked = parcel.readInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(email)
        dest.writeInt(if (checked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContactEmail> {
        override fun createFromParcel(parcel: Parcel): ContactEmail {
            return ContactEmail(parcel)
        }

        override fun newArray(size: Int): Array<ContactEmail?> {
            return arrayOfNulls(size)
        }
    }
}
