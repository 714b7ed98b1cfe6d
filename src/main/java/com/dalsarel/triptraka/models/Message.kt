/*
 * Holds a title and message text that Gson fills from the "Title" and "Message" keys, and parcels
 * both as two strings.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Message(

        @SerializedName("Title")
        val title: String? = null,

        @SerializedName("Message")
        val message: String? = null
) : Parcelable  {

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Message> = object : Parcelable.Creator<Message> {
            // Reads title and then message, the same order writeToParcel writes them; swapping
            // either side swaps the two fields.
            override fun createFromParcel(source: Parcel): Message = Message(source.readString(), source.readString())
            override fun newArray(size: Int): Array<Message?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(message)
    }

}
