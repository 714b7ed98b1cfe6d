/*
 * Holds one cruise ship record, built either from an org.json object or from a Parcel, and written
 * back to a Parcel so it can pass between Android components. Setters are private, so code outside
 * the class can only read the fields; the SerializedName keys let Gson fill them by reflection.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class CruiseShip : Parcelable {
    @SerializedName("Id")
    var id: String? = null
        private set

    @SerializedName("Name")
    var name: String? = null
        private set

    @SerializedName("OperatorId")
    var operatorId: String? = null
        private set

    @SerializedName("Image")
    var image: String? = null
        private set

    @SerializedName("ServerUrl")
    var serverUrl: String? = null
        private set

    @SerializedName("ConfirmationUrl")
    var confirmationUrl: String? = null
        private set

    /**
     * optString yields an empty string for an absent key, so a ship built here has no null fields
     * even when the JSON lacks some keys.
     */
    constructor(jsonObject: JSONObject) {
        id = jsonObject.optString("Id")
        name = jsonObject.optString("Name")
        operatorId = jsonObject.optString("OperatorId")
        image = jsonObject.optString("Image")
        serverUrl = jsonObject.optString("ServerUrl")
        confirmationUrl = jsonObject.optString("ConfirmationUrl")
    }

    /**
     * Reads strings in the same order writeToParcel writes them; changing one order without the
     * other shifts every value into the wrong field.
     */
    protected constructor(parcel: Parcel) {
        id = parcel.readString()
        name = parcel.readString()
        operatorId = parcel.readString()
        image = parcel.readString()
        serverUrl = parcel.readString()
        confirmationUrl = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(operatorId)
        dest.writeString(image)
        dest.writeString(serverUrl)
        dest.writeString(confirmationUrl)
    }

    /**
     * 0 means the parcelled contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when rebuilding ships from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CruiseShip> {
        override fun createFromParcel(parcel: Parcel): CruiseShip {
            return CruiseShip(parcel)
        }

        override fun newArray(size: Int): Array<CruiseShip?> {
            return arrayOfNulls(size)
        }
    }


}
