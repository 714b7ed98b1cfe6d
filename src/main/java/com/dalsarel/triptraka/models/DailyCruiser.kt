/*
 * Models one daily cruiser entry of a trip, parsed from JSON by Gson and stored in the local table
 * named in the companion. The untagged autoId, tripId and viewed use their Kotlin names as JSON
 * keys.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

data class DailyCruiser(
    val autoId: Int? = null,
    @SerializedName("Id")
    val id: String? = null,
    val tripId: String? = null,
    @SerializedName("Title")
    val title: String? = null,
    @SerializedName("Url")
    val url: String? = null,
    @SerializedName("Date")
    val date: String? = null,
    @SerializedName("Description")
    val description: String? = null,
    @SerializedName("MD5Hash")
    val md5hash: String? = null,
    @SerializedName("Day")
    val day: Int? = null,
    var viewed: Boolean? = null
) {
    //default states
    var isDownloading = false
    var isDownloaded = false
    var downloadProgress = 0
    /**
     * This has no backing field, so the text is recomputed from date through Utils on each read.
     * It is also left out of data class equality and Gson output.
     */
    val readableDate: String?
        get() {
            return Utils.getReadableDate(date)
        }

    companion object {
        val TABLE_NAME = "tbl_daily_cruise"
        val COLUMN_ID = "id"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_DAILY_ID = "daily_id"
        val COLUMN_TITLE = "title"
        val COLUMN_URL = "url"
        val COLUMN_DATE = "date"
        val COLUMN_DESCRIPTION = "description"
        val COLUMN_MD5 = "md5"
        val COLUMN_DAY = "day"
        val COLUMN_VIEWED = "viewed"
    }
}
