package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

data class EmailTemplate(
    @SerializedName("Id") val id: String,
    @SerializedName("Html") val html: String,
    @SerializedName("LastModified") val lastModified: String?,
    var lastCheck: String = Utils.getDateNow()
) {

    var isExpand: Boolean = false

    /**
     * Check if the email template needs an update
     * based on the last modified date
     */
    fun needsLocalUpdate(date: String): Boolean {
        // A missing lastModified always counts as stale. Any mismatch, older or newer, also does.
        return if (lastModified != null) {
            lastModified != date
        } else {
            true
        }
    }

    // hours passed since the email template was last checked
    fun getLastCheckinHourDifference(): Long {
        // Throws if the helper returns null.
        return Utils.getDateDifferenceHour(lastCheck)!!
    }

    // Checks if the email template needs an update
    // once more than 24 hours have passed since the last check
    fun needsUpdate(): Boolean {
        // Strict: exactly 24 hours stays fresh.
        return getLastCheckinHourDifference() > 24
    }

    companion object {
        val TABLE_NAME = "tbl_email_template"
        val COLUMN_ID = "id"
        val COLUMN_HTML = "html"
        val COLUMN_LAST_MODIFIED = "last_modified"
        val COLUMN_LAST_CHECK = "last_check"
    }
}
