/*
 * Gson reads both timestamps as unparsed strings, and a missing key leaves its field null.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class ActivitySelectionsStatus (

    @SerializedName("LastModified") var lastModifiedDate: String ?  = null,
    @SerializedName("LastTimestamp") var lastTimestamp: String ?  = null
)
