/*
 * Mutable request item for one activity choice on an itinerary day, carrying guests, pace and
 * acceptance state.
 */
package com.dalsarel.triptraka.models

import com.google.gson.Gson

data class ActivitySelectionItemRequest (
var id : String,
var poiId : String,
val day : Int,
var pace : String,
var guestIds : ArrayList<String>,
val date : String,
val daytime: String,
var accepted : Boolean = false,
var acceptMessage : String = "",
var price : Int? = null,
var paces :  HashMap<String,String> = hashMapOf(),

)
{
    // Deep copy through a JSON round trip
    fun clone(): ActivitySelectionItemRequest {

        // With no SerializedName annotations, the JSON keys are the Kotlin property names.
        val json = Gson().toJson(this)
        // Deserializing builds fresh lists and maps, so changing guestIds or paces on the copy
        // leaves the original untouched.
        val restored = Gson().fromJson(json, ActivitySelectionItemRequest::class.java)

        return restored
    }
}
