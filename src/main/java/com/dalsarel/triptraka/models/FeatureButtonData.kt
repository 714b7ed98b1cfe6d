/*
 * Turns one trip's feature-configuration JSON into a list of FeatureButtonItem entries, built once
 * in the init block when the data class is constructed. Each nested object under any key yields
 * one item tagged with that key. Arrays under "Surveys" or "Notifications" yield one item per
 * element, and every item also carries the tripId given to the constructor. The companion object
 * holds the table and column name strings used when these features are stored.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.Log
import org.json.JSONArray
import org.json.JSONObject

data class FeatureButtonData(
    val jsonObject: JSONObject? = null
    ,val tripId: String? = null
) {
    /**
     * Filled only during construction and stays empty when jsonObject is null or no key matches.
     * Being declared in the class body, it is not part of the data class's equals, hashCode,
     * toString or copy parameters.
     */
    var featureList: ArrayList<FeatureButtonItem> = arrayListOf()

    init{
        // A null jsonObject skips parsing entirely, so featureList stays empty.
        if(jsonObject != null){
            // Object entries become one feature each; "Surveys" and "Notifications" arrays add one feature per element
            for(key in jsonObject.keys()) {
                // The key comes from the object's own keys, so the lookup always finds a value.
                // Values that are neither objects nor arrays under the two named keys, such as
                // plain strings or numbers, add no item.
                if(jsonObject[key] is JSONObject) {
                    Log.d(MainApplication.appContext(),"Feature:",key)
                    // The key doubles as the item's type label, and the instance is appended
                    // directly to featureList.
                    FeatureButtonItem(jsonObject.optJSONObject(key), key,tripId).also { featureList.add(it!!) }
                }

                // When "Surveys" holds a single object instead, the branch above already added it
                // once. Array elements that are not objects reach FeatureButtonItem as null,
                // because optJSONObject returns null for them.
                if(key == "Surveys" && jsonObject[key] is JSONArray){
                    val jsonArray: JSONArray = jsonObject[key] as JSONArray
                    for (i in 0 until jsonArray.length()) {
                        FeatureButtonItem(jsonArray.optJSONObject(i), key,tripId).also { featureList.add(it!!) }
                    }
                }
                // For example, a "Notifications" array of three objects adds three items, each
                // labelled "Notifications" and sharing the same tripId.
                if(key == "Notifications" && jsonObject[key] is JSONArray){
                    val jsonArray: JSONArray = jsonObject[key] as JSONArray
                    Log.d(MainApplication.appContext(),"NOTIFFFS",jsonArray.toString())
                    for (i in 0 until jsonArray.length()) {
                        FeatureButtonItem(jsonArray.optJSONObject(i), key,tripId).also { featureList.add(it!!) }
                    }
                }
            }

        }

    }

    /**
     * Plain string names for the feature table and its columns, kept together so that storage code
     * and this model use the same identifiers.
     */
    companion object {
        val TABLE_NAME = "tbl_feature_button"
        val TABLE_TEMP_NAME = "tbl_feature_button_deleted"

        val COLUMN_ID = "id"
        val COLUMN_TRIP_ID = "trip_id"
        val COLUMN_KEY = "key"
        val COLUMN_TITLE = "title"
        val COLUMN_ENABLED = "enabled"
        val COLUMN_ACTIVE = "active"
        val COLUMN_ERRORMESSAGE = "errormessage"
        val COLUMN_ERRORTITLE = "errortitle"
        val COLUMN_INACTIVEMESSAGE = "inactivemessage"
        val COLUMN_INACTIVETITLE = "inactivetitle"
        val COLUMN_ONSHOWMESSAGE = "onshowmessage"
        val COLUMN_COMPLETEDMESSAGE = "oncompletedmessage"
        val COLUMN_COMPLETEDTITLE = "oncompletedtitle"
        val COLUMN_URL = "url"
        val COLUMN_DONT_SHOW = "dont_show"
        val COLUMN_SURVEYID = "surveyid"
        val COLUMN_ACTIVESTARTUTC = "active_startutc"
        val COLUMN_ACTIVEENDUTC = "active_endutc"
        val COLUMN_MENUITEMHOME = "menuitemhome"
        val COLUMN_MENUITEMSLIDE = "menuitemslide"
        val COLUMN_ONMESSAGECONTINUE = "onmessage_continue"
        val COLUMN_NOTIFY = "notify"
        val COLUMN_NOTIFYREPEATLIMIT = "notify_repeatlimit"
        val COLUMN_PREMESSAGE = "onPreMessage"
        val COLUMN_PRETITLE = "pretitle"
        val COLUMN_POSTMESSAGE= "post_message"
        val COLUMN_POSTTITLE = "posttitle"
        val COLUMN_INBROWSER = "in_browser"
        val COLUMN_CRUISE_URL = "cruise_url"
        val COLUMN_REGION_URL = "region_url"
        val COLUMN_CRUISE_TAB = "cruise_tab"
        val COLUMN_REGION_TAB = "region_tab"

        val COLUMN_NOTIFYREPEATMINUTES = "notify_repeatminutes"
        val COLUMN_NOTIFICATIONMESSAGE = "onnotificationmessage"
        val COLUMN_NOTIFICATIONTITLE = "onnotificationtitle"
        val COLUMN_OFFLINEMESSAGE = "offlinemessage"

        val COLUMN_NOTSUBMITTEDMESSAGE = "notsubmittedmessage"
        val COLUMN_NOTSUBMITTEDTITLE = "notsubmittedtitle"

        val COLUMN_RETENTION_MINUTES = "retention_minutes"
        val COLUMN_OFFLINE_OPEN_MESSAGE = "offline_open_message"
        val COLUMN_OFFLINE_SUBMIT_MESSAGE = "offline_submit_message"
        val COLUMN_LOST_MESSAGE = "lost_message"
        val COLUMN_UNSAVED_MESSAGE = "unsaved_message"
        val COLUMN_SURVEY_VERSION = "survey_version"
        val COLUMN_REMINDER_ENABLED = "reminder_enabled"
        val COLUMN_REMINDER_ALERT_MESSAGE = "reminder_alert_message"
        val COLUMN_ONLINECHECKIN_COMPLETED = "onlinecheckin_completed"
        val COLUMN_ONLINECHECKIN_URL = "onlinecheckin_url"
        val COLUMN_ONLINECHECKIN_MESSAGE = "onlinecheckin_message"
        val COLUMN_ONLINECHECKIN_MESSAGEPOST = "onlinecheckin_message_post"
        val COLUMN_TRIPINFO_CHECK_INTERVAL = "tripinfo_check_interval"
        val COLUMN_TRIPINFO_DATECHECK = "tripinfo_date_check"
        val COLUMN_TRIPINFO_MESSAGE = "tripinfo_message"
        val COLUMN_OFFER_REFERRAL_EMAIL = "referralEmailSentMessage"
        val COLUMN_OFFER_TRAVEL_ADVISOR = "travel_advisor_message"
        val COLUMN_GROUP_ALBUM_ENABLED = "group_album_enabled"
        val COLUMN_SHARED_ALBUM_MESSAGE = "group_album_message"
    }
}
