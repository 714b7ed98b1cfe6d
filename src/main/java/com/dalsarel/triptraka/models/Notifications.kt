/*
 * Wraps the parsed "Items" list and counts its unread entries.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

class Notifications(

        @SerializedName("Items")
        val items: List<NotificationItem>? = null
) {

    fun unreadCount(): Int {
        // A null viewed is not counted, and null items throws.
        return items!!.filter { it.viewed == false }.size
    }

}
