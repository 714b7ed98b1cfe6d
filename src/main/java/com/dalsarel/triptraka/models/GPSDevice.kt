/*
 * A GPS device record whose properties Gson fills from JSON keys such as "Id" and "ServerUrl".
 * Every property is nullable and defaults to null, so any missing key stays null. The companion
 * object holds the table name and column names for storing these records locally.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class GPSDevice(@SerializedName("Id") val id: String? = null,
                     @SerializedName("Name") val name: String? = null,
                     @SerializedName("OperatorId") val operatorId: String? = null,
                     @SerializedName("Image") val image: String? = null,
                     @SerializedName("ServerUrl") val serverUrl: String? = null,
                     @SerializedName("ConfirmationUrl") val confirmationUrl: String? = null,
                     @SerializedName("AllowHiResImages") val allowHiResImages: Boolean? = null,
                     @SerializedName("LowResMaxPixels") val lowResMaxPixels: Int? = null){

    companion object {
        val TABLE_NAME = "tbl_gpsDevice"

        val COLUMN_NAME = "name"
        val COLUMN_OPERATOR_ID = "operatorId"
        val COLUMN_IMAGE = "image"
        val COLUMN_SERVER_URL = "serverUrl"
        val COLUMN_COMNFIRMATION_URL = "confirmationUrl"
        val COLUMN_ALLOW_HIRES = "allowHiRes"
        val COLUMN_LOWRES_MAX = "lowResMaxPixels"
        /**
         * This is computed on each access rather than stored, but it always returns the same
         * string.
         */
        val COLUMN_ID: String
            get() = "id"
    }
}
