/*
 * Describes one point of interest in a trip, filled by Gson from JSON whose capitalized keys the
 * @SerializedName tags map onto properties, while autoId and tripId carry no tag. The companion
 * supplies table and column names for local storage. Because marker and readableDate are declared
 * in the class body, they stay out of the generated equals, hashCode, toString and copy.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.helpers.Utils
import com.google.android.gms.maps.model.Marker
import com.google.gson.annotations.SerializedName

data class POI (
    val autoId: Int? = null,
    val tripId: String? = null,
    @SerializedName("Id")
    val id: String? = null,
    @SerializedName("Name")
    val name: String? = null,
    @SerializedName("Image")
    val imageUrl: String? = null,
    @SerializedName("Date")
    val date: String? = null,
    @SerializedName("Description")
    val description: String? = null,
    @SerializedName("Day")
    val day: Int? = null,
    @SerializedName("Lat")
    val latitude: Double? = null,
    @SerializedName("Lon")
    val longitude: Double? = null,
    @SerializedName("Thumbnail")
    val thumbnail: String? = null,
    @SerializedName("DestinationMap")
    val destinationMap: String? = null,
    @SerializedName("DestinationMapThumbnail")
    val destinationMapThumbnail: String? = null
) {
    /**
     * Table and column name strings; they are plain vals rather than const, so Java callers reach
     * them through Companion getters.
     */
    companion object {
        val TABLE_NAME = "tbl_pois"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_POI_ID = "poi_id"
        val COLUMN_NAME = "name"
        val COLUMN_IMAGE = "image"
        val COLUMN_DATE = "date"
        val COLUMN_DESCRIPTION = "description"
        val COLUMN_DAY = "day"
        val COLUMN_LAT = "latitude"
        val COLUMN_LONG = "longitude"
        val COLUMN_THUMBNAIL = "thumbnail"
        val COLUMN_DESTINATIONMAP = "destination_map"
        val COLUMN_DESTINATIONMAP_THUMBNAIL = "destination_map_thumbnail"
        /**
         * Unlike the other names, COLUMN_ID has no backing field; its getter returns the same
         * string on each read.
         */
        val COLUMN_ID: String
            get() = "id"
    }
    /**
     * The marker object on the Maps API
     */
    var marker: Marker? = null

    /**
     * Get the month and day that is easy to read
     *
     * @return The POI date in a readable fashion
     */
    val readableDate: String
        get() = date?.let { Utils.getMonthAndDay(it) } ?: ""

}
