/*
 * Holds one day's weather entry read from JSON by Gson, with getters that format its Celsius and
 * Fahrenheit values and its date for display.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

data class Day (
    @SerializedName("Id")
    val id : String? = null,
    @SerializedName("DateUtc")
    val date : String? = null,
    @SerializedName("Name")
    val name : String? = null,
    @SerializedName("Description")
    val description : String? = null,
    @SerializedName("Icon")
    val icon : String? = null,
    @SerializedName("Temp_C")
    val tempC : Int? = null,
    @SerializedName("Temp_F")
    val tempF : Int? = null
) {
    /**
     * A null temperature prints as the text null, so tempC 21 with tempF null gives "21°C /
     * null°F".
     */
    val temperature: String
        get() = "$tempC°C / $tempF°F"

    val temperature2: String
        get() = "$tempC°C\n$tempF°F"

    val readablehour: String
        get()= Utils.getReadbleHour(date)
}
