/*
 * Models one cruise information entry of a trip, parsed from JSON by Gson and stored as a row of a
 * local table. SerializedName maps the capitalized JSON keys to fields, while autoId and tripId
 * keep their Kotlin names as keys.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class CruiseInfo(
    val autoId: Int? = null,
    @SerializedName("Id")
    val id: String? = null,
    val tripId: String? = null,
    @SerializedName("Title")
    val title: String? = null,
    @SerializedName("Url")
    val url: String? = null,
    @SerializedName("Description")
    val description: String? = null,
    @SerializedName("MD5Hash")
    val md5hash: String? = null,
    @SerializedName("DateCreated")
    val dateCreated: String? = null,
    @SerializedName("DateModified")
    val dateModified: String? = null,
    @SerializedName("Viewed")
    var viewed: Boolean? = null
) {
    /**
     * These are declared in the class body, so they stay out of the data class equals, hashCode,
     * copy and toString. Each instance starts not downloading, not downloaded, at progress 0.
     */
    var isDownloading = false
    var isDownloaded = false
    var downloadProgress = 0

    companion object {
        val TABLE_NAME = "tbl_cruise_info"
        val COLUMN_ID = "id"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_CRUISEINFO_ID = "cruiseinfo_id"
        val COLUMN_TITLE = "title"
        val COLUMN_URL = "url"
        val COLUMN_DESCRIPTION = "description"
        val COLUMN_MD5 = "md5"
        val COLUMN_DATE_CREATED = "date_created"
        val COLUMN_DATE_MODIFIED = "date_modified"
        val COLUMN_VIEWED = "viewed"
    }
}
