/*
 * Gson result of syncing a trip update: overall success, image upload success, and the returned
 * record.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class TripUpdateSyncStatus (
    @SerializedName("Success")
    val success: Boolean? = null,
    @SerializedName("ImageSuccess")
    val imageSuccess: Boolean? = null,
    @SerializedName("Record")
    val tripUpdate: TripUpdate? = null
)
