/*
 * Models one notification three ways: as Gson parses it, by the column-name constants for a local
 * table, and as a Parcelable passed between Android components. Only the ten constructor values go
 * through the Parcel, and writeToParcel and CREATOR must handle them in the same order. The
 * properties declared in the class body are not parceled, so an item rebuilt from a Parcel gets
 * their default values.
 */
package com.dalsarel.triptraka.models

import android.os.Parcel
import android.os.Parcelable

import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

class NotificationItem(

        @SerializedName("Id")
        val id: String? = null,

        @SerializedName("Message")
        var message: String? = null,

        @SerializedName("Viewed")
        var viewed: Boolean? = null,

        @SerializedName("Date")
        val date: String? = null,

        @SerializedName("RequireAcknowledgement")
        val requireAcknowledgement: Boolean? = null,

        @SerializedName("Acknowledged")
        var acknowledge: Boolean? = null,

        @SerializedName("Important")
        val important: Boolean? = null,

        var isSynced:Boolean = true,

        var surveyId:String? = null,

        @SerializedName("TripId")
        var tripId: String? = null
) : Parcelable {

    /**
     * isExpanded, surveyCompleted and notifType have no SerializedName and are not parceled, so
     * after unparceling they are false, false and 1.
     */
    var isExpanded = false
    var surveyCompleted: Boolean = false
    @SerializedName("Payload")
    var payLoad:NotificationPayload? = null
    var notifType = 1

    companion object {

        /**
         * Only the ten constructor fields have column names; isExpanded, surveyCompleted,
         * payLoad and notifType have none.
         */
        val TABLE_NAME = "tbl_notification"
        val COLUMN_ID = "id"
        val COLUMN_MESSAGE = "message"
        val COLUMN_VIEWED = "viewed"
        val COLUMN_DATE = "date"
        val COLUMN_REQUIRE = "require_acknowledgement"
        val COLUMN_ACKNOWLEDGED = "acknowledged"
        val COLUMN_IMPORTANT = "important"
        val COLUMN_SYNC = "is_synced"
        val COLUMN_SURVEYID = "survey_id"
        val COLUMN_TRIPID = "trip_id"

        @JvmField val CREATOR: Parcelable.Creator<NotificationItem> = object : Parcelable.Creator<NotificationItem> {
            // Each nullable Boolean reads a flag int and reads a value int only when the flag is
            // nonzero, so a null uses one int and a value uses two; for example, viewed = true
            // reads 1 and then 1. isSynced is read as a single int.
            override fun createFromParcel(source: Parcel): NotificationItem = NotificationItem(
                    source.readString(),
                    source.readString(),
                    if (source.readInt() == 0) null else if (source.readInt() != 0) true else false,
                    source.readString(),
                    if (source.readInt() == 0) null else if (source.readInt() != 0) true else false,
                    if (source.readInt() == 0) null else if (source.readInt() != 0) true else false,
                    if (source.readInt() == 0) null else if (source.readInt() != 0) true else false,
                    if (source.readInt() != 0) true else false,
                    source.readString(),
                    source.readString()
            )

            override fun newArray(size: Int): Array<NotificationItem?> = arrayOfNulls(size)
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Formats date through Utils.getNotificationReadableDate, and the !! makes this throw when
     * date is null.
     */
    fun readableDate():String {
        return Utils.getNotificationReadableDate(date!!)
    }

    // Nullable booleans are written as a presence flag followed by the value
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(message)
        // The local copy allows the smart cast to Boolean, because the var property itself could
        // change between the null check and the read.
        val viewed = viewed
        if (viewed == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (viewed) 1 else 0)
        }
        out.writeString(date)
        if (requireAcknowledgement == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (requireAcknowledgement) 1 else 0)
        }
        val acknowledge = acknowledge
        if (acknowledge == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (acknowledge) 1 else 0)
        }
        if (important == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (important) 1 else 0)
        }
        // isSynced is non-null, so it is written as a single int with no presence flag, matching
        // the single readInt in CREATOR.
        out.writeInt(if (isSynced) 1 else 0)
        out.writeString(surveyId)
        out.writeString(tripId)
    }



}
