/*
 * Holds one record as read from JSON, with Gson mapping each capitalised key such as "SentDate" or
 * "IsCollage" onto a camel-case property. Every property is nullable and defaults to null, so a
 * key missing from the payload leaves that property null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * Dates and timestamps stay plain strings, so any parsing into time values is left to callers.
 */
data class PostChunkStartRecord(
    @SerializedName("Id")
    val id: Int? = null,
    @SerializedName("SentDate")
    val sentDate: String? = null,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("ShortMessage")
    val shortMessage: String? = null,
    @SerializedName("Lat")
    val lat: Double? = null,
    @SerializedName("Lon")
    val lon: Double? = null,
    @SerializedName("Image")
    val image: String? = null,
    @SerializedName("ImageTimestamp")
    val imageTimestamp: String? = null,
    @SerializedName("Timestamp")
    val timestamp: String? = null,
    @SerializedName("SyncId")
    val syncId: String? = null,
    @SerializedName("Pending")
    val pending: Boolean? = null,
    @SerializedName("Visible")
    val visible: Boolean? = null,
    @SerializedName("IsCollage")
    val isCollage: Boolean? = null
)
