/*
 * An email recipient that Gson fills through the SerializedName keys or that setDataFromJson fills
 * by hand, plus flags that only drive list selection and deletion.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

data class EmailRecipient(
    @SerializedName("Id") var id: String? = null,
    @SerializedName("Email") var email: String? = null,
    @SerializedName("Subscribed") var isSubscribed: Boolean? = null
) {
    /**
     * Declared in the body, so these flags are left out of equals, hashCode, copy and toString.
     */
    var isCheckEnable: Boolean = false
    var isChecked: Boolean = false
    var isDeleteEnabled: Boolean = true

    /**
     * Missing keys give opt defaults instead of null.
     */
    fun setDataFromJson(json: JSONObject) {
        this.id = json.optString("Id")
        this.email = json.optString("Email")
        this.isSubscribed = json.optBoolean("Subscribed")
    }

    companion object {
        val TABLE_NAME = "tbl_email_recipients"
        val COLUMN_ID = "id"
        val COLUMN_EMAIL = "email"
        val COLUMN_SUBSCRIBED = "is_subscribed"
    }
}
