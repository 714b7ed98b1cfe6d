/*
 * Models one FAQ entry that Gson reads from capitalized JSON keys, with table and column name
 * constants and an expand flag.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class Faqs(
    val id: Int,

    @SerializedName("Question")
    val question: String,

    @SerializedName("Answer")
    val answer: String,

    @SerializedName("DateUtc")
    val date: String,
){
    companion object {
        val TABLE_NAME = "tbl_faqs"
        val COLUMN_ID = "id"
        val COLUMN_QUESTION = "question"
        val COLUMN_ANSWER = "answer"
        val COLUMN_DATE = "date"
    }
    /**
     * This property sits outside the constructor, so equals, copy and toString ignore it, and it
     * starts as false.
     */
    var isExpand:Boolean = false
}
