/*
 * Holds a sync result mapped from JSON by Gson and makes it Parcelable by hand. writeToParcel and
 * CREATOR.createFromParcel must handle success, message and syncId in the same order. The nullable
 * success is written as a presence flag followed by its value.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SuccessResult(
    @SerializedName("Success")
    val success: Boolean? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("SyncId")
    val syncId: String? = null
) : Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A leading 0 marks a null success; otherwise 1 is followed by the value
        if (success == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (success) 1 else 0)
        }
        parcel.writeString(message)
        parcel.writeString(syncId)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SuccessResult> {
        override fun createFromParcel(parcel: Parcel): SuccessResult {
            // Reads fields in write order. The first int is the null flag, so a written 1,0 gives
            // false and a lone 0 gives null.
            return SuccessResult(
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SuccessResult?> {
            return arrayOfNulls(size)
        }
    }
}
