/*
 * Carries a waiver that Gson parses from JSON and that Android components pass to each other as a
 * Parcelable. The companion also holds the table and column names used to store it. The parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WaiverResponse(
    var id: String? = null,
    @SerializedName("Id")
    var waiverId : String?= null,
    @SerializedName("Type")
    var type: Int? = null,
    @SerializedName("Name")
    var name: String? = null,
    @SerializedName("Title")
    var title: String? = null,
    @SerializedName("Terms")
    var terms: String? = null,
    @SerializedName("Modified")
    var modified: String? = null,
    @SerializedName("Accepted")
    var accepted: Boolean? = null,
    var tripId: String? = null

) : Parcelable {
    /**
     * Reads the fields in write order. Type and accepted use readValue, so a stored null comes
     * back as null instead of 0 or false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString()
    )

    /**
     * Any change of order or any added field must be mirrored in the parcel constructor, or the
     * later fields are read from the wrong positions.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(waiverId)
        parcel.writeValue(type)
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(terms)
        parcel.writeString(modified)
        parcel.writeValue(accepted)
        parcel.writeString(tripId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object by the name CREATOR when it unparcels a WaiverResponse.
     */
    companion object CREATOR : Parcelable.Creator<WaiverResponse> {
        override fun createFromParcel(parcel: Parcel): WaiverResponse {
            return WaiverResponse(parcel)
        }

        override fun newArray(size: Int): Array<WaiverResponse?> {
            return arrayOfNulls(size)
        }

        val TABLE_NAME = "tbl_waiver"
        val COLUMN_TYPE = "type"
        val COLUMN_NAME = "name"
        val COLUMN_TITLE = "title"
        val COLUMN_TERMS = "terms"
        val COLUMN_MODIFIED = "modified"
        val COLUMN_ACCEPTED = "accepted"
        val COLUMN_TRIPID = "tripid"
        val COLUMN_ID: String get() = "id"
        val COLUMN_WAIVERID: String get() = "waiver_id"

    }
}
