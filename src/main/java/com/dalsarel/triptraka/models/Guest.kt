/*
 * Holds one guest of a booking, filled either by Gson from the JSON keys Id, Name, NoMatchMessage,
 * Match, DoBRequired and DateOfBirth or by setData from a JSONObject, and passed between Android
 * components as a Parcelable. The parcel constructor must read values in exactly the order
 * writeToParcel writes them. The companion also carries table and column names for storing a
 * guest.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class Guest(
    var uniqueId: String? = null,
    @SerializedName("Id")
    var id: String? = null,
    @SerializedName("Name")
    var name: String? = null,
    //    Extra fields
    var bookingNumber: String? = null
) : Parcelable {

    /**
     * Reads the four constructor values first and then the body properties; any change to the
     * write order in writeToParcel must be mirrored here, or values land in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? String
    ) {
        message = parcel.readParcelable(Message::class.java.classLoader)
        isMatch = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        dobRequired = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        dateOfBirth = parcel.readString()
    }

    /**
     * These properties sit outside the primary constructor, so the data class equals, hashCode,
     * toString and copy ignore them.
     */
    @SerializedName("NoMatchMessage")
    var message: Message? = null

    @SerializedName("Match")
    var isMatch: Boolean? = null

    @SerializedName("DoBRequired")
    var dobRequired: Boolean? = null

    @SerializedName("DateOfBirth")
    var dateOfBirth: String? = null

    /**
     * optString gives an empty string rather than null for a missing key, so id and name are
     * non-null after this call.
     */
    fun setData(jsonObject: JSONObject, bookingNumber: String) {
        id = jsonObject.optString("Id")
        name = jsonObject.optString("Name")
        this.bookingNumber = bookingNumber
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(uniqueId)
            writeString(id)
            writeString(name)
            // writeValue adds a type tag before the string, matching the readValue call in the
            // parcel constructor.
            writeValue(bookingNumber)
            writeParcelable(message, flags)
            writeValue(isMatch)
            writeValue(dobRequired)
            writeString(dateOfBirth)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR provides the static creator that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<Guest> {
        const val TABLE_NAME = "tbl_guest"

        /**
         * Only the four constructor values have columns here; the match flags, message and date of
         * birth do not.
         */
        const val COLUMN_UNIQUEID = "unique_id"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME = "name"
        const val COLUMN_BOOKING = "booking"

        override fun createFromParcel(parcel: Parcel): Guest {
            return Guest(parcel)
        }

        override fun newArray(size: Int): Array<Guest?> {
            return arrayOfNulls(size)
        }
    }

}
