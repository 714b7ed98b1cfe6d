/*
 * Holds an account's id, names and email parsed by Gson, plus the table and column names for
 * storing it.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class AccountProfile(val id: Int? = null,
                          @SerializedName("FirstName") var fname: String? = null,
                          @SerializedName("LastName") var lname: String? = null,
                          @SerializedName("Email") var email: String? = null)
{
    /**
     * A null part prints as the text "null", so fname "Ann" with lname null gives "Ann null".
     */
    val name: String get() {
        return "$fname $lname"
    }

    companion object {
        val TABLE_NAME = "tbl_account"
        val COLUMN_ID = "id"
        val COLUMN_FNAME = "fname"
        val COLUMN_LNAME = "lname"
        val COLUMN_EMAIL = "email"
    }
}
