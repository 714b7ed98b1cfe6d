/*
 * Describes one dining menu read from JSON by Gson. The download fields are declared in the class
 * body, not the constructor, so the data class's equals, hashCode and copy ignore them. mealName
 * turns the meal time code and the menu type into a display label.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

data class DiningMenu (
    @SerializedName("Id")
    val id : String? = null,
    @SerializedName("Title")
    val gpsDeviceId : String? = null,
    @SerializedName("Name")
    val name : String? = null,
    @SerializedName("Md5Hash")
    val md5Hash : String? = null,
    @SerializedName("RestaurantId")
    val restaurantId : String? = null,
    @SerializedName("MealTime")
    val mealtime : Int? = null,
    @SerializedName("MenuType")
    val menuType : Int? = null,
    @SerializedName("Date")
    val date : String? = null
){
    var isDownloading : Boolean = false
    var isDownloaded : Boolean = false
    var downloadProgress: Int = 0

    val readableDate : String?
        get()= Utils.getReadableDate(date)

    val mealName : String
        get() {
            // Any mealtime other than 1 or 2, null included, yields "Dinner"; with menuType 2,
            // mealtime 1 gives "Breakfast Specials".
            val mealName= when(mealtime){
                1 -> "Breakfast"
                2 -> "Lunch"
                else -> "Dinner"
            }
            return if(menuType == 2)
                "$mealName Specials"
            else mealName
        }

    companion object
}
