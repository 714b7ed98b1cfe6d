/*
 * Wraps the list of POI objects read from JSON key "POI", left null when absent.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Map(
        @Expose
        @SerializedName("POI")
        val pois: List<POI>? = null
)
