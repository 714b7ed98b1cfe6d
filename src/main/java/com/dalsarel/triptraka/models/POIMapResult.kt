/*
 * Holds one POI map result, with Gson filling id, path, md5 and thumbnail from capitalized JSON
 * keys; poiKey has no JSON tag and is the only var, so it can be set after parsing.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

/**
 * Response Object that corresponds to the result
 * of a POI map
 */
data class POIMapResult (
    @SerializedName("Id")
    val id: Int? = null,
    var poiKey: String? = null,
    @SerializedName("Path")
    val path: String? = null,
    @SerializedName("MD5")
    val md5: String? = null,
    @SerializedName("Thumbnail")
    val thumbnail: String? = null
) {

    /**
     * Table and column names; COLUMN_ID is a getter with no backing field.
     */
    companion object {
        val TABLE_NAME = "tbl_poi_map"
        val COLUMN_PATH = "path"
        val COLUMN_MD5 = "md5"
        val COLUMN_POIKEY = "poi_key"
        val COLUMN_THUMBNAIL = "thumbnail"
        val COLUMN_ID: String
            get() = "id"
    }

}
