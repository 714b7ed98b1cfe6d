/*
 * Describes one guest document from JSON (id, title, url, MD5 hash, order) plus local download
 * state, and names its database table and columns.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class GuestDoc(
    val autoId: Int? = null,
    @SerializedName("Id") val id: String? = null,
    val tripId: String? = null,
    @SerializedName("Title") val title: String? = null,
    @SerializedName("Url") val url: String? = null,
    @SerializedName("MD5Hash") val md5hash: String? = null,
    @SerializedName("Order") var order: Int? = null
){
    /**
     * Download state lives outside the constructor, so equality ignores it and copy() resets it.
     */
    var downloadProgress = 0
    var isDownloaded = false
    var isDownloading = false

    companion object {
        val TABLE_NAME = "tbl_guest_doc"
        val COLUMN_ID = "id"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_EDOC_ID = "edoc_id"
        val COLUMN_TITLE = "title"
        val COLUMN_URL = "url"
        val COLUMN_MD5 = "md5"
        val COLUMN_ORDER = "doc_order"
    }
}
