/*
 * Holds one selectable survey option (Text, Value, Selected), tied locally to trip, item and
 * parent ids, with table and column names for storing it.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class ItemSelectedOptions(
    val autoId : Int? = null,
    val parentId : String? = null,
    val tripId : String? = null,
    val itemId : String? = null,
    val isRatingGuide : Boolean? = null,
    @SerializedName("Text") val text : String? = null,
    @SerializedName("Value") val value : String? = null,
    @SerializedName("Selected") val selected : Boolean? = null
) {
    /**
     * indexValue sits outside the constructor, so equality ignores it and copy() resets it to 0.
     */
    var indexValue = 0
    companion object{
        val TABLE_NAME = "tbl_survey_options"
        val COLUMN_AUTOID = "auto_id"
        val COLUMN_ITEMID  = "item_id"
        val COLUMN_TEXT  = "text"
        val COLUMN_VALUE  = "value"
        val COLUMN_SELECTED  = "selected"
        val COLUMN_ISRATINGGUIDE  = "is_rating_guide"
        val COLUMN_PARENTID  = "parent_id"
        val COLUMN_TRIPID  = "trip_id"
    }
}
