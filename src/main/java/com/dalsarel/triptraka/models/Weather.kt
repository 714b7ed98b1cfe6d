/*
 * Gson target for a weather reply. poiId sits outside the constructor, so the data class's equals,
 * hashCode and toString ignore it.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class Weather(
    @SerializedName("Type")
    val type: Int? = null,

    @SerializedName("Error")
    val error: String? = null,

    @SerializedName("Day")
    val day: Day? = null,

    @SerializedName("Data")
    val dayData: ArrayList<Day>? = null
) {
    var poiId:String? = null
}
