/*
 * Trip model whose fields map to JSON keys through the SerializedName annotations and whose
 * companion constants name the tbl_trips columns. Its date checks combine the stored timestamps
 * with the fast-sync preference to decide when the trip or its features should be fetched again.
 * It also sends Firebase Analytics events tagged with the trip's code.
 */
package com.dalsarel.triptraka.models

import android.os.Bundle
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.Utils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.annotations.SerializedName

/**
 * As a data class, only constructor properties count in equals, hashCode, copy and toString, so
 * gpsDevice, map and cruiseId declared in the body are left out of all four.
 */
data class Trip(
    @SerializedName("Id")
    val id: String? = null,

    @SerializedName("Name")
    val name: String? = null,

    @SerializedName("Description")
    val description: String? = null,

    @SerializedName("StartDate")
    val startDate: String? = null,

    @SerializedName("EndDate")
    val endDate: String? = null,

    @SerializedName("CanSendTripUpdates")
    val canSendtripUpdates: String? = null,

    @SerializedName("ShareLink")
    val shareLink: String? = null,

    @SerializedName("ShareMapLink")
    val shareMapLink: String? = null,

    @SerializedName("ShareGridLink")
    val shareGridLink: String? = null,

    @SerializedName("SharePingLink")
    val sharePingLink: String? = null,

    @SerializedName("PoiGeoJson")
    val poiGeoUrl: String? = null,

    @SerializedName("Code")
    val code: String? = null,

    @SerializedName("Published")
    val published: String? = null,

    @SerializedName("StartTimeZone")
    val startTimezone: String? = null,

    @SerializedName("EndTimeZone")
    val endTimezone: String? = null,

    val gpsId: String? = null,

    @SerializedName("LastModified")
    val lastModified: String? = null,

    var lastTripCheck: String = Utils.getDateNow(),
    var lastFeatureCheck: String = Utils.getDateNow(),

    @SerializedName("PostcardHtmlLandscapeId")
    var postcardHtmlLandscapeId : String? = null,

    @SerializedName("PostcardHtmlPortraitId")
    var postcardHtmlPortraitId : String? =null,

    @SerializedName("IsHidden")
    var isHidden : Boolean? = false,

    @SerializedName("isLoadCompleted")
    var isLoadCompleted : Boolean? = true,

    @SerializedName("Image")
    var image: String? = null,

    @SerializedName("Thumbnail")
    var thumbnail: String? = null

) {

    @SerializedName("GPSDevice")
    var gpsDevice: GPSDevice? = null

    @SerializedName("Map")
    var map: Map? = null

    // Not stored in tbl_trips, so only trips fresh from the server carry it.
    @SerializedName("CruiseId")
    var cruiseId: String? = null

    // Throws NullPointerException when startDate is null, because of the non-null assertion.
    val startDateReadable: String get() =
        Utils.getMonthAndDay(startDate!!, true)

    // Expects endDate in the yyyy-MM-dd'T'HH:mm:ss pattern, and the helper's result is converted
    // to Int; isTripEnnded, isInProgress and needsUpdateFeature all read this value.
    val daysEndDifference get() = Utils.getDateDifference(endDate, "yyyy-MM-dd'T'HH:mm:ss", true).toInt()

    val daysStartDifference get() = Utils.getDateDifference(startDate, "yyyy-MM-dd'T'HH:mm:ss", true).toInt()

    // Throws if the helper returns null for lastTripCheck.
    fun getLastCheckinHourDifference(): Long =
        Utils.getDateDifferenceHour(lastTripCheck)!!


    // With fast sync the threshold is more than 60 seconds since lastTripCheck, otherwise more
    // than 6 hours; for example, 61 seconds elapsed gives true under fast sync, but false
    // otherwise.
    fun needsUpdate(): Boolean {

        var needsUpdate = false

        if (Preferences(MainApplication.appContext()).getFastTripSync())
            needsUpdate = getLastCheckinSecondDifference() > 60
        else
            needsUpdate = getLastCheckinHourDifference() > 6

        return  needsUpdate

    }

    fun getLastCheckinSecondDifference(): Long =
        Utils.getDateDifferenceSeconds(lastTripCheck)!!

    // The unit of pollingFrequency follows the preference: seconds under fast sync, minutes
    // otherwise. For example, with 5, seven elapsed seconds return true only under fast sync,
    // while seven minutes satisfy both modes.
    fun needsUpdateFeature(pollingFrequency: Int): Boolean {

        val pref = Preferences(MainApplication.appContext())
        val isFastTripSync = pref.getFastTripSync()
        val currTripId = pref.getTripActiveId()


        // A trip whose end difference is negative and that is not the active trip is never polled,
        // whatever the elapsed time.
        if(daysEndDifference < 0 && currTripId != id)
            return false

        if (isFastTripSync) {
            if (Utils.getDateDifferenceSeconds(lastFeatureCheck)!! > pollingFrequency)
                return true
        }
        else {
            if (Utils.getDateDifferenceMins(lastFeatureCheck)!! > pollingFrequency)
                return true
        }

        return false


    }

    // Any mismatch, including a null lastModified, counts as changed; the comparison is exact
    // string equality, so the same instant written in another format also returns true.
    fun needsLocalUpdate(date: String): Boolean {
        if (lastModified == null) {
            return true
        }

        return if (lastModified == date) {
            false
        } else {
            true
        }
    }

    fun isTripEnnded(): Boolean {
        // A difference of exactly zero already counts as ended.
        return daysEndDifference <= 0
    }

    val isInProgress: Boolean get() {
        // Both bounds are strict, so a difference of zero on either side makes the trip not in
        // progress.
        if (daysStartDifference < 0 && daysEndDifference > 0)
            return true

        return false
    }

    fun logCustomEvent(event: String) {
        val bundle = Bundle()
        // The code may be null, in which case the parameter is sent without a value.
        bundle.putString("cruise_code", code)
        FirebaseAnalytics.getInstance(MainApplication.appContext()).logEvent(event, bundle)
    }

    fun logCustomEventFeedback(event: String, response: String) {
        val bundle = Bundle()
        bundle.putString("cruise_code", code)
        bundle.putString("response", response)
        FirebaseAnalytics.getInstance(MainApplication.appContext()).logEvent(event, bundle)
    }

    // These column names are not always the property names: lastModified maps to last_modified,
    // lastTripCheck to last_check, and lastFeatureCheck to last_feature_check. There is no column
    // for cruiseId, gpsDevice or map.
    companion object {
        val TABLE_NAME = "tbl_trips"
        val COLUMN_NAME = "name"
        val COLUMN_DESCRIPTION = "description"
        val COLUMN_START_DATE = "startDate"
        val COLUMN_START_TIMEZONE = "startTimezone"
        val COLUMN_END_DATE = "endDate"
        val COLUMN_END_TIMEZONE = "endTimezone"
        val COLUMN_SHARE_LINK = "shareLink"
        val COLUMN_SHARE_MAP_LINK = "shareMapLink"
        val COLUMN_SHARE_GRID_LINK = "shareGridLink"
        val COLUMN_SHARE_PING_LINK = "sharePingLink"
        val COLUMN_CAN_SEND_TRIP_UPDATES = "canSendtripUpdates"
        val COLUMN_POI_GEO_JSON = "poiGeoUrl"
        val COLUMN_PUBLISHED = "published"
        val COLUMN_CODE = "code"
        val COLUMN_GPS_ID = "gpsId"
        val COLUMN_LAST_MODIFIED = "last_modified"
        val COLUMN_LAST_CHECK = "last_check"
        val COLUMN_LAST_FEATURE_CHECK = "last_feature_check"
        val COLUMN_POSTCARD_PORTRAIT_ID_HTML = "postcard_portrait_id_html"
        val COLUMN_POSTCARD_LANDSCAPE_ID_HTML = "postcard_landscape_id_html"
        val COLUMN_ISHIDDEN = "isHidden"
        val COLUMN_ISLOADCOMPLETED = "isLoadCompleted"
        val COLUMN_IMAGE = "image"
        val COLUMN_THUMBNAIL = "thumbnail"
        val COLUMN_ID: String
            get() = "id"

    }
}
