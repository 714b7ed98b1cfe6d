/*
 * Offer objects are built by Gson from JSON whose capitalized keys map to fields through
 * SerializedName, while id, tripId and viewed have no annotation and so use their Kotlin property
 * names as keys. Every constructor field is nullable and defaults to null. The companion object
 * names the table and columns used for offers.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class Offer(
    var id: String? = null,
    @SerializedName("Title")
    val title: String? = null,
    @SerializedName("Name")
    val name: String? = null,
    @SerializedName("Description")
    val description: String? = null,
    @SerializedName("Url")
    val url: String? = null,
    @SerializedName("Image")
    val imageUrl: String? = null,
    @SerializedName("Thumbnail")
    val thumbnail: String? = null,
    @SerializedName("MD5")
    val md5: String? = null,
    val tripId: String? = null,
    @SerializedName("Id")
    val offerId: String? = null,
    @SerializedName("NotificationMessage")
    var notificationMessage: String? = null,
    @SerializedName("SendNotificationToApp")
    val sendNotificationToApp: Boolean? = null,
    @SerializedName("Type")
    val type: Int? = null,
    var viewed: Boolean? = null,
    @SerializedName("IsAvailableForTravelAgent")
    var isAvailableForTravelAgent: Boolean? = null,
    @SerializedName("EmailContent")
    var emailContent: String? = null
) {

    /**
     * Declared in the class body rather than the constructor, so these download fields are left
     * out of the generated equals, hashCode, toString and copy, and two offers that differ only in
     * download state compare equal.
     */
    var isDownloaded: Boolean = false

    var isDownloading: Boolean = false

    var downloadProgress: Int = 0

    /**
     * COLUMN_ID is a getter that returns the same string on each access, while the other names are
     * stored once.
     */
    companion object {
        // Table name
        val TABLE_NAME = "tbl_offer"

        // Column names
        val COLUMN_ID: String
            get() = "id"
        val COLUMN_NAME = "name"
        val COLUMN_TITLE = "title"
        val COLUMN_DESCRIPTION = "description"
        val COLUMN_URL = "url"
        val COLUMN_IMAGE = "image"
        val COLUMN_THUMBNAIL = "thumbnail"
        val COLUMN_MD5 = "md5"
        val COLUMN_TRIPID = "tripId"
        val COLUMN_OFFERID = "offerId"
        val COLUMN_NOTIFICATION_MESSAGE = "notification_message"
        val COLUMN_SEND_NOTIFICATION_TO_APP = "send_notification_enabled"
        val COLUMN_TYPE = "type"
        val COLUMN_VIEWED = "viewed"
        val COLUMN_TRAVEL_AGENT = "IsAvailableForTravelAgent"
        val COLUMN_EMAIL_CONTENT = "EmailContent"
    }
}
