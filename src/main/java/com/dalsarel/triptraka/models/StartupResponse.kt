/*
 * Holds a startup message from the server, parsed by Gson, plus the local fields displayedCount
 * and lastDisplayed that record how often and when it was shown. The companion object names the
 * table and columns used to store it. forceUpgrade is true only when an update URL, a message, and
 * both the logout and always-display flags are set. isShowAlert compares the stored display
 * history with the server's count and frequency limits to decide whether to show the message
 * again.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.google.gson.annotations.SerializedName

/**
 * autoId, displayedCount and lastDisplayed have no SerializedName, so Gson fills them only when a
 * JSON key matches the exact field name.
 */
data class StartupResponse(
        var autoId:Int?=null,
        @SerializedName("LogOut")var logout:Boolean=false,
        @SerializedName("DisableAddBooking")var disableAddBooking:Boolean=false,
        @SerializedName("DisplayAlways")var displayAlways:Boolean=false, //Display always
        @SerializedName("DisplayCount")var displayCount:Int?=null, //Do not display after this count - Ignored if always is true
        @SerializedName("DisplayFrequency")var displayFrequency :Int?=null, //Display frequency decided here(In Seconds) -  Ignored if always is true
        @SerializedName("Title")var title :String?=null,
        @SerializedName("Message")var message :String?=null,
        @SerializedName("DisableAddBookingMessage")var disableAddBookingMessage :String?=null,
        @SerializedName("UpdateUrl")var updateUrl :String?=null, //Update url
        @SerializedName("MoreInforUrl")var moreInforUrl :String?=null, //more info url
        var displayedCount :Int = 0,
        var lastDisplayed :String?=null
){
        companion object {
                val TABLE_NAME = "tbl_message_startup"

                val COLUMN_ID = "id"

                val COLUMN_LOGOUT = "logout"

                val COLUMN_DISABLEADDBOOKING = "disable_add_booking"

                val COLUMN_DISABLEALWAYS = "disable_always"

                val COLUMN_DISPLAYCOUNT = "display_count"

                val COLUMN_DISPLAYFREQUENCY = "display_frequency"

                val COLUMN_TITLE = "title"

                val COLUMN_MESSAGE = "message"

                val COLUMN_BOOKING_MESSAGE = "disable_booking_message"

                val COLUMN_UPDATEURL = "update_url"

                val COLUMN_MOREINFOURL = "more_info_url"

                val COLUMN_DISPLAYEDCOUNT = "displayed_count"

                val COLUMN_LASTDISPLAYED = "last_displayed"
        }

        /**
         * For example, a null updateUrl gives false even when logout and displayAlways are both
         * true.
         */
        fun forceUpgrade():Boolean = updateUrl!=null && message!=null && logout && displayAlways


        fun isShowAlert(): Boolean {
                // A message never shown before, or one flagged to always display, is shown without
                // any check of counts or timing.
                if(lastDisplayed==null || displayAlways) return true

                // If either limit is null, a message that has already been shown is not shown
                // again.
                if(displayCount!=null && displayFrequency!=null){
                        val s = Utils.getDateDifferenceSeconds(lastDisplayed!!)
                        Log.d(MainApplication.appContext(), "Startup", "Seconds: $s")
                        // Both tests must pass and the time test is strict: with frequency 3600,
                        // count 3 and last display 4000 seconds ago, displayedCount 2 gives true,
                        // while displayedCount 3 or exactly 3600 seconds elapsed gives false.
                        if (s!! > displayFrequency!! && displayedCount < displayCount!!) {
                                return true
                        }
                }

                return false
        }
}
