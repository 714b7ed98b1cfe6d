/*
 * Keeps app state in one private SharedPreferences file. It stores login tokens, a rating
 * preference and an account-deletion message as Gson JSON, and ids, flags, timer values and
 * timestamp strings as plain values. Per-trip entries use keys built by appending a trip id, and
 * sometimes a second id, to a fixed prefix. Values are read with a default, and each write goes
 * through an editor committed with apply(), so later reads see it at once while the disk write
 * happens asynchronously. Several values have both get/set methods and a property that delegates
 * to them, and callers normally reach everything through the companion's shared instance.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.content.SharedPreferences
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.MessageAccountDeletionResponse
import com.dalsarel.triptraka.models.RatingPreference
import com.dalsarel.triptraka.models.TokenLogin
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

/**
 * The Context is used only to open the preferences file and to build a TripRepository in
 * deleteTripLocations. The class is open, so it can be subclassed.
 */
open class Preferences(private val context: Context) {
    /**
     * Opened once per instance in MODE_PRIVATE. It is public, so code outside this class can read
     * or edit any key directly, including keys no accessor here knows about.
     */
    val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // MARK: - Singleton Instance
    companion object {
        // Created when the companion object is first initialised, from
        // MainApplication.appContext(). That call must already return a usable context the first
        // time Preferences.shared or any companion member is touched.
        val shared = Preferences(MainApplication.appContext())

        // Name of the backing file. Changing it leaves every previously stored value unreachable.
        private const val PREF_NAME = "AppNativeStorage"
        private const val PREF_TOKEN = "token_login"
        private const val PREF_ACCOUNTDELETE_MESSAGE = "accountdelete_messages"
        private const val PREF_OLDTOKEN = "old_token_login"
        private const val PREF_DEVICE_TOKEN = "device_token"
        private const val PREF_REGISTRATION_ID = "registrationId"
        private const val PREF_TRIP_ACTIVE = "trip_active"
        private const val PREF_CHAT_ACTIVEID = "chat_active_id"
        private const val PREF_TD_ACTIVEID = "td_active_id"
        private const val PREF_POI_POSTING = "trip_poi_posting"
        private const val PREF_ACC_CREATED_INDEX = "account_created_index"
        private const val PREF_CRUISE_LINE_ID = "cruise_line_id"
        private const val PREF_CONN_PING = "conn_ping"
        // These three prefixes have the trip id appended with no separator, e.g. trip "42" gives
        // "trip_location_lat_42".
        private const val PREF_TRIP_LOCATIONS = "trip_locations_"
        private const val PREF_TRIP_LOCATION_LAT = "trip_location_lat_"
        private const val PREF_TRIP_LOCATION_LON = "trip_location_lon_"
        private const val PREF_SCHEDULE_TIMER = "schedule_timer"
        private const val PREF_SCHEDULE_TRIP_TIMER = "schedule_trip_timer"
        private const val PREF_SCHEDULE_TOKEN_TIMER = "schedule_token_timer"
        private const val PREF_LAST_CHECK_ACCOUNT_CALLED = "check_account_called"
        // Unlike the other keys these are public vals rather than private consts, so other classes
        // can see the prefix. Both are completed by appending a trip id.
        val PREF_LAST_SELECTIONS_SAVED = "last_selections_saved"
        val PREF_LAST_TRIPINFO_CHECKED = "last_tripinfo_checked"
        private const val PREF_LAST_CHECK_HOME_FEATURES = "check_homefeatures_called"
        private const val PREF_LAST_CHECK_TRIPREFRESH_CALLED = "check_triprefresh_called"
        private const val PREF_LAST_SHOW_ONLINE_CHECKIN = "show_onlinecheckin_called"

        private const val PREF_LAST_TRIPUPDATE_DELETED_CALLED = "tripupdate_deleted_called"
        private const val PREF_LAST_EMAIL_TEMPLATE_CALLED = "emailtemplate_called"

        private const val PREF_PING_DATE = "ping_date"
        private const val PREF_PING_RESULT = "ping_result"

        private const val PREF_RATING_PREFERENCES = "rating_preference"


        private const val PREF_FAST_TRIP_SYNC = "fast_trip_sync"
        private const val PREF_NOTIFICATION_PERMISSION_SYNC = "notification_permission_showed"

        private const val PREF_DEBUG_LOG = "debug_log"
        private const val PREF_DEVICE_LOG = "device_log"

        private const val PREF_NETWORK_LOG = "network_log"
        private const val PREF_SQL_LOG = "sql_log"

        private const val PREF_CHUNK_ENABLED = "chunk_enabled"

        private const val PREF_SORTED_DATE = "sortedby_date"


        private const val PREF_BACKGROUND_TIMEOUT = "background_timeout"
        private const val PREF_PREVIOUS_EMAIL = "previous_email"

        private const val PREF_API_VERSION = "api_version"

        private const val PREF_API_VERSION_LASTCHECKED = "api_version_lastchecked"

        private const val PREF_CHAT_ENDED = "chat_ended"

        private const val PREF_ACTIVITY_ALERTED = "activity_alerted"

        private const val PREF_SURVEY_VIEWED = "survey_viewed"
    }

    // MARK: - Properties Equivalent Methods

    fun getToken(): TokenLogin? {
        // An absent key and a key cleared by clearToken both read as "". The empty regex matches
        // only the empty string, so those cases return null without calling Gson.
        val gson = Gson()
        val json = sharedPreferences.getString(PREF_TOKEN, "")!!
        return if (json.matches(Regex(""))) {
            null
        } else {
            gson.fromJson(json, TokenLogin::class.java)
        }
    }

    /**
     * Passing null stores the JSON text "null", not "". getToken then reaches Gson, which parses
     * "null" back to null, so both ways of having no token end in null.
     */
    fun setToken(tokenLogin: TokenLogin?) {
        val gson = Gson()
        val json = gson.toJson(tokenLogin)
        sharedPreferences.edit().apply {
            putString(PREF_TOKEN, json)
            apply()
        }
    }

    var token: TokenLogin?
        @JvmName("token") get() = getToken()
        @JvmName("token") set(tokenLogin) = setToken(tokenLogin)

    /**
     * Uses the same JSON round trip as token: "" or absent gives null, and null is written as
     * "null" and parsed back to null.
     */
    var messageAccountDelete: MessageAccountDeletionResponse?
        get() {
        val gson = Gson()
        val json = sharedPreferences.getString(PREF_ACCOUNTDELETE_MESSAGE, "")!!
        return if (json.matches(Regex(""))) {
            null
        } else {
            gson.fromJson(json, MessageAccountDeletionResponse::class.java)
        }
    }

        set(messageAccountDelete) {
        val gson = Gson()
        val json = gson.toJson(messageAccountDelete)
        sharedPreferences.edit().apply {
            putString(PREF_ACCOUNTDELETE_MESSAGE, json)
            apply()
        }
    }

    /**
     * The old token sits under its own key and has no property. Writing it does not touch the
     * current token.
     */
    fun getOldToken(): TokenLogin? {
        val gson = Gson()
        val json = sharedPreferences.getString(PREF_OLDTOKEN, "")!!
        return if (json.matches(Regex(""))) {
            null
        } else {
            gson.fromJson(json, TokenLogin::class.java)
        }
    }

    fun setOldToken(oldToken: TokenLogin?) {
        val gson = Gson()
        val json = gson.toJson(oldToken)
        sharedPreferences.edit().apply {
            putString(PREF_OLDTOKEN, json)
            apply()
        }
    }


    /**
     * Read with the same empty-string check and Gson parsing as getToken.
     */
    fun getRatingPreference(): RatingPreference? {
        val gson = Gson()
        val json = sharedPreferences.getString(PREF_RATING_PREFERENCES, "")!!
        return if (json.matches(Regex(""))) {
            null
        } else {
            gson.fromJson(json, RatingPreference::class.java)
        }
    }

    fun setRatingPreference(ratingPreference: RatingPreference?) {
        val gson = Gson()
        val json = gson.toJson(ratingPreference)
        sharedPreferences.edit().apply {
            putString(PREF_RATING_PREFERENCES, json)
            apply()
        }
    }

    var ratingPreference: RatingPreference?
        @JvmName("ratingPreference") get() = getRatingPreference()
        @JvmName("ratingPreference") set(ratingPreference) = setRatingPreference(ratingPreference)


    /**
     * Writes "" instead of removing the key, so getToken returns null through its empty check and
     * getTokenJson returns "" rather than null.
     */
    fun clearToken() {
        sharedPreferences.edit().apply {
            putString(PREF_TOKEN, "")
            apply()
        }
    }

    /**
     * Raw stored JSON, not parsed: "" when absent or cleared, and "null" after setToken(null).
     */
    fun getTokenJson(): String? = sharedPreferences.getString(PREF_TOKEN, "")

    /**
     * Defaults to "", so callers should test for emptiness. Android treats putString with a null
     * value as a removal, so setting null makes the getter return "" again.
     */
    var deviceToken: String?
        get() = sharedPreferences.getString(PREF_DEVICE_TOKEN, "")

        set(deviceToken) {
        sharedPreferences.edit().apply {
            putString(PREF_DEVICE_TOKEN, deviceToken)
            apply()
        }
    }

    fun getRegistrationId(): String? = sharedPreferences.getString(PREF_REGISTRATION_ID, "")

    fun setRegistrationId(registrationId: String?) {
        sharedPreferences.edit().apply {
            putString(PREF_REGISTRATION_ID, registrationId)
            apply()
        }
    }

    var registrationId: String?
        @JvmName("registrationId") get() = getRegistrationId()
        @JvmName("registrationId") set(registrationId) = setRegistrationId(registrationId)


    fun getTripActiveId(): String? = sharedPreferences.getString(PREF_TRIP_ACTIVE, "")

    fun setTripActiveId(tripActiveId: String?) {
        sharedPreferences.edit().apply {
            putString(PREF_TRIP_ACTIVE, tripActiveId)
            apply()
        }
    }

    /**
     * Same delegation pattern as registrationId. An unset trip reads as "", not null.
     */
    var tripActiveId: String?
        @JvmName("tripActiveId") get() = getTripActiveId()
        @JvmName("tripActiveId") set(tripActiveId) = setTripActiveId(tripActiveId)

    var chatActiveId: String?
        get() = sharedPreferences.getString(PREF_CHAT_ACTIVEID, "")

        set(chatActiveId) {
        sharedPreferences.edit().apply {
            putString(PREF_CHAT_ACTIVEID, chatActiveId)
            apply()
        }
    }

    /**
     * Only method accessors exist for this id, and it defaults to "" like the other id strings.
     */
    fun getTourDirectorActiveId(): String? = sharedPreferences.getString(PREF_TD_ACTIVEID, "")

    fun setTourDirectorActiveId(tourDirectorActiveId: String?) {
        sharedPreferences.edit().apply {
            putString(PREF_TD_ACTIVEID, tourDirectorActiveId)
            apply()
        }
    }


    var previousEmailLogin: String?
        get() = sharedPreferences.getString(PREF_PREVIOUS_EMAIL, "")

        set(previousEmailLogin) {
        sharedPreferences.edit().apply {
            putString(PREF_PREVIOUS_EMAIL, previousEmailLogin)
            apply()
        }
    }





    /**
     * Declared Int? but never null. When nothing is stored it returns the ordinal of
     * AccountCreatedPage.STEP.STEP1.
     */
    fun getAccountCreatedIndex(): Int? = sharedPreferences.getInt(
        PREF_ACC_CREATED_INDEX,
        AccountCreatedPage.STEP.STEP1.ordinal
    )

    /**
     * The !! throws NullPointerException for a null argument, including when null is assigned
     * through the accountCreatedIndex property.
     */
    fun setAccountCreatedIndex(accountCreatedIndex: Int?) {
        sharedPreferences.edit().apply {
            putInt(PREF_ACC_CREATED_INDEX, accountCreatedIndex!!)
            apply()
        }
    }

    var accountCreatedIndex: Int?
        @JvmName("accountCreatedIndex") get() = getAccountCreatedIndex()
        @JvmName("accountCreatedIndex") set(accountCreatedIndex) = setAccountCreatedIndex(accountCreatedIndex)

    var cruiseLineId: String?
        get() = sharedPreferences.getString(PREF_CRUISE_LINE_ID, "")

        set(cruiseLineId) {
        sharedPreferences.edit().apply {
            putString(PREF_CRUISE_LINE_ID, cruiseLineId)
            apply()
        }
    }



    /**
     * Defaults to false until written.
     */
    fun getFastTripSync(): Boolean = sharedPreferences.getBoolean(PREF_FAST_TRIP_SYNC, false)

    fun setFastTripSync(fastTripSync: Boolean) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_FAST_TRIP_SYNC, fastTripSync)
            apply()
        }
    }

    var fastTripSync: Boolean
        @JvmName("fastTripSync") get() = getFastTripSync()
        @JvmName("fastTripSync") set(fastTripSync) = setFastTripSync(fastTripSync)

    /**
     * Stored under the key "notification_permission_showed" and defaults to false.
     */
    var notificationPermissionShowed: Boolean
        get() = sharedPreferences.getBoolean(PREF_NOTIFICATION_PERMISSION_SYNC, false)

        set(notificationPermissionShowed) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_NOTIFICATION_PERMISSION_SYNC, notificationPermissionShowed)
            apply()
        }
    }


    /**
     * The three logging flags, sqlLog, debugLog and deviceLog, all default to false.
     */
    var sqlLog: Boolean
        get() = sharedPreferences.getBoolean(PREF_SQL_LOG, false)

        set(sqlLog) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_SQL_LOG, sqlLog)
            apply()
        }
    }

    var debugLog: Boolean
        get() = sharedPreferences.getBoolean(PREF_DEBUG_LOG, false)

        set(debugLog) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_DEBUG_LOG, debugLog)
            apply()
        }
    }

    var deviceLog: Boolean
        get() = sharedPreferences.getBoolean(PREF_DEVICE_LOG, false)

        set(deviceLog) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_DEVICE_LOG, deviceLog)
            apply()
        }
    }

    /**
     * Only method accessors exist for this flag, and it defaults to false.
     */
    fun getChatEnded(): Boolean = sharedPreferences.getBoolean(PREF_CHAT_ENDED, false)

    fun setChatEnded(chatEnded: Boolean) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_CHAT_ENDED, chatEnded)
            apply()
        }
    }


    /**
     * Defaults to true, unlike most flags here, so an unset value enables the feature.
     */
    var chunkEnable: Boolean
        get() = sharedPreferences.getBoolean(PREF_CHUNK_ENABLED, true)

        set(chunkEnable) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_CHUNK_ENABLED, chunkEnable)
            apply()
        }
    }

    /**
     * Also defaults to true when never written.
     */
    var sortedByDate: Boolean
        get() = sharedPreferences.getBoolean(PREF_SORTED_DATE, true)

        set(sortedByDate) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_SORTED_DATE, sortedByDate)
            apply()
        }
    }



    fun getNetworkLog(): Boolean = sharedPreferences.getBoolean(PREF_NETWORK_LOG, false)

    fun setNetworkLog(networkLog: Boolean) {
        sharedPreferences.edit().apply {
            putBoolean(PREF_NETWORK_LOG, networkLog)
            apply()
        }
    }

    /**
     * Delegates to getNetworkLog/setNetworkLog, which read false when unset.
     */
    var networkLog: Boolean
        @JvmName("networkLog") get() = getNetworkLog()
        @JvmName("networkLog") set(networkLog) = setNetworkLog(networkLog)

    /**
     * Defaults to 60000 ms, one minute.
     */
    var scheduleCheckTimerMillis: Long
        get() = sharedPreferences.getLong(PREF_SCHEDULE_TIMER, 60000)

        set(scheduleCheckTimerMillis) {
        sharedPreferences.edit().apply {
            putLong(PREF_SCHEDULE_TIMER, scheduleCheckTimerMillis)
            apply()
        }
    }

    /**
     * Defaults to 0, unlike the general schedule timer.
     */
    var scheduleCheckTripTimerMillis: Long
        get() = sharedPreferences.getLong(PREF_SCHEDULE_TRIP_TIMER, 0)

        set(scheduleCheckTripTimerMillis) {
        sharedPreferences.edit().apply {
            putLong(PREF_SCHEDULE_TRIP_TIMER, scheduleCheckTripTimerMillis)
            apply()
        }
    }

    /**
     * Reachable only through these methods, and reads 0 until set.
     */
    fun getScheduleCheckTokenTimerMillis(): Long = sharedPreferences.getLong(PREF_SCHEDULE_TOKEN_TIMER, 0)

    fun setScheduleCheckTokenTimerMillis(scheduleCheckTokenTimerMillis:Long) {
        sharedPreferences.edit().apply {
            putLong(PREF_SCHEDULE_TOKEN_TIMER, scheduleCheckTokenTimerMillis)
            apply()
        }
    }


    /**
     * These "last called" timestamps are plain strings whose format is chosen by the caller. Each
     * reads as "" before the first write.
     */
    var lastCheckTripRefreshCalled: String?
        get() = sharedPreferences.getString(PREF_LAST_CHECK_TRIPREFRESH_CALLED, "")

        set(lastCheckTripRefreshCalled) {
        sharedPreferences.edit().apply {
            putString(PREF_LAST_CHECK_TRIPREFRESH_CALLED, lastCheckTripRefreshCalled)
            apply()
        }
    }

    var lastCheckAccountCalled: String?
        get() = sharedPreferences.getString(PREF_LAST_CHECK_ACCOUNT_CALLED, "")

        set(lastCheckAccountCalled) {
        sharedPreferences.edit().apply {
            putString(PREF_LAST_CHECK_ACCOUNT_CALLED, lastCheckAccountCalled)
            apply()
        }
    }

    var lastCheckHomeFeatures: String?
        get() = sharedPreferences.getString(PREF_LAST_CHECK_HOME_FEATURES, "")

        set(lastCheckAccountCalled) {
        sharedPreferences.edit().apply {
            putString(PREF_LAST_CHECK_HOME_FEATURES, lastCheckAccountCalled)
            apply()
        }
    }




    /**
     * The key is the prefix plus the trip id, e.g. trip "42" gives "last_selections_saved42".
     */
    fun storeLastSelectionsSaved(tripId: String, dateStr: String) {
        val key = PREF_LAST_SELECTIONS_SAVED + tripId
        sharedPreferences.edit().apply {
            putString(key, dateStr)
            apply()
        }
    }

    /**
     * Defaults to null, unlike the fixed-key timestamp properties, which default to "". A missing
     * entry is therefore null here.
     */
    fun getLastSelectionsSaved(tripId: String): String? {
        val key = PREF_LAST_SELECTIONS_SAVED + tripId
        return sharedPreferences.getString(key, null)
    }

    /**
     * Works like storeLastSelectionsSaved, with its own prefix, so each trip keeps its own
     * timestamp.
     */
    fun storeLastTripInfoChecked(tripId: String, dateStr: String) {
        val key = PREF_LAST_TRIPINFO_CHECKED + tripId
        sharedPreferences.edit().apply {
            putString(key, dateStr)
            apply()
        }
    }

    fun getLastTripInfoChecked(tripId: String): String? {
        val key = PREF_LAST_TRIPINFO_CHECKED + tripId
        return sharedPreferences.getString(key, null)
    }

    /**
     * Keyed by the "show_onlinecheckin_called" prefix plus the trip id.
     */
    fun storeLastOnlineValidationCalled(tripId: String, dateStr: String) {
        val key = PREF_LAST_SHOW_ONLINE_CHECKIN + tripId
        sharedPreferences.edit().apply {
            putString(key, dateStr)
            apply()
        }
    }

    /**
     * Returns null when nothing has been stored for the trip.
     */
    fun getLastOnlineValidationCalled(tripId: String): String? {
        val key = PREF_LAST_SHOW_ONLINE_CHECKIN + tripId
        return sharedPreferences.getString(key, null)
    }


    /**
     * The key joins the prefix, trip id, "_" and activity id, e.g. trip "T1" and activity "A7"
     * give "activity_alertedT1_A7".
     */
    fun storeActivityAlerted(tripId: String, activityId: String, isAlerted: Boolean) {
        val key = PREF_ACTIVITY_ALERTED + tripId + "_" + activityId
        sharedPreferences.edit().apply {
            putBoolean(key, isAlerted)
            apply()
        }
    }

    /**
     * Returns false for any trip/activity pair that was never stored.
     */
    fun getActivityAlerted(tripId: String, activityId: String): Boolean {
        val key = PREF_ACTIVITY_ALERTED + tripId + "_" + activityId
        return sharedPreferences.getBoolean(key, false)
    }




    /**
     * Built like the activity-alerted key, e.g. "survey_viewedT1_S3", so each trip/survey pair has
     * its own flag.
     */
    fun storeSurveyViewed(tripId: String, surveyId: String, isViewed: Boolean) {
        val key = PREF_SURVEY_VIEWED + tripId + "_" + surveyId
        sharedPreferences.edit().apply {
            putBoolean(key, isViewed)
            apply()
        }
    }

    /**
     * Returns false when the pair was never stored.
     */
    fun getSurveyViewed(tripId: String, surveyId: String): Boolean {
        val key = PREF_SURVEY_VIEWED + tripId + "_" + surveyId
        return sharedPreferences.getBoolean(key, false)
    }










    var lastTripupdateDeletedCalled: String?
        get() = sharedPreferences.getString(PREF_LAST_TRIPUPDATE_DELETED_CALLED, "")

        set(lastTripupdateDeletedCalled) {
        sharedPreferences.edit().apply {
            putString(PREF_LAST_TRIPUPDATE_DELETED_CALLED, lastTripupdateDeletedCalled)
            apply()
        }
    }

    var lastEmailTemplateSynced: String?
        get() = sharedPreferences.getString(PREF_LAST_EMAIL_TEMPLATE_CALLED, "")

        set(lastEmailTemplateSynced) {
        sharedPreferences.edit().apply {
            putString(PREF_LAST_EMAIL_TEMPLATE_CALLED, lastEmailTemplateSynced)
            apply()
        }
    }






    /**
     * Defaults to 60 * 1000L = 60000 ms.
     */
    var backgroundTimeout: Long
        get() = sharedPreferences.getLong(PREF_BACKGROUND_TIMEOUT, 60 * 1000L)

        set(backgroundTimeout) {
        sharedPreferences.edit().apply {
            putLong(PREF_BACKGROUND_TIMEOUT, backgroundTimeout)
            apply()
        }
    }

    /**
     * Reads as "" until a ping URL has been stored.
     */
    var connectionPingUrl: String?
        get() = sharedPreferences.getString(PREF_CONN_PING, "")

        set(connectionPingUrl) {
        sharedPreferences.edit().apply {
            putString(PREF_CONN_PING, connectionPingUrl)
            apply()
        }
    }

    var apiVersion: String?
        get() = sharedPreferences.getString(PREF_API_VERSION, "")

        set(apiVersion) {
        sharedPreferences.edit().apply {
            putString(PREF_API_VERSION, apiVersion)
            apply()
        }
    }

    /**
     * A string timestamp paired with apiVersion. Its format is set by whoever writes it.
     */
    var apiVersionLastChecked: String?
        get() = sharedPreferences.getString(PREF_API_VERSION_LASTCHECKED, "")

        set(apiVersionLastChecked) {
        sharedPreferences.edit().apply {
            putString(PREF_API_VERSION_LASTCHECKED, apiVersionLastChecked)
            apply()
        }
    }

    // MARK: - Custom Methods

    fun storeTripLocations(tripId: String, json: JSONObject) {
        // Stores the whole JSONObject as text under "trip_locations_" plus the trip id, replacing
        // any earlier value.
        val key = PREF_TRIP_LOCATIONS + tripId
        sharedPreferences.edit().apply {
            putString(key, json.toString())
            apply()
        }
    }

    fun getTripLocations(tripId: String): JSONObject? {
        val key = PREF_TRIP_LOCATIONS + tripId
        val jsonString = sharedPreferences.getString(key, null)
        // Returns null when the key is absent. The JSONObject constructor throws JSONException if
        // the stored text is not valid JSON.
        return jsonString?.let { JSONObject(it) }
    }

    /**
     * Removes only the lat/lon keys written by storeTripLocation, and only for trips that
     * TripRepository.findAll() returns now. Entries written by storeTripLocations are not removed.
     */
    fun deleteTripLocations() {

        val tripRepository = TripRepository(context)
        val trips = tripRepository.findAll()
        val editor = sharedPreferences.edit()

        trips.forEach { trip ->
            editor.apply {
                // The !! throws if any trip has a null id, which stops the loop for the remaining
                // trips. Each iteration calls apply() on the same editor.
                remove(PREF_TRIP_LOCATION_LAT+trip.id!!)
                remove(PREF_TRIP_LOCATION_LON+trip.id)
                apply()
            }
        }



    }


    /**
     * SharedPreferences has no double type, so each coordinate is stored as its decimal string.
     * Both are written in one editor and applied together.
     */
    fun storeTripLocation(tripId: String, latLng: LatLng) {
        val latKey = PREF_TRIP_LOCATION_LAT + tripId
        val lonKey = PREF_TRIP_LOCATION_LON + tripId

        sharedPreferences.edit().apply {
            putString(latKey, latLng.latitude.toString())
            putString(lonKey, latLng.longitude.toString())
            apply()
        }
    }

    fun getTripLocation(tripId: String): LatLng? {
        val latKey = PREF_TRIP_LOCATION_LAT + tripId
        val lonKey = PREF_TRIP_LOCATION_LON + tripId

        val latString = sharedPreferences.getString(latKey, null)
        val lonString = sharedPreferences.getString(lonKey, null)

        return if (latString != null && lonString != null) {
            LatLng(latString.toDouble(), lonString.toDouble())
        } else {
            null
        }
    }


    /**
     * Returns null until setPingResult has run once, because it checks only for the date. The
     * result then defaults to false.
     */
    fun getPingResult(): Pair<String, Boolean>? {
        val date = sharedPreferences.getString(PREF_PING_DATE, null)
        val result = sharedPreferences.getBoolean(PREF_PING_RESULT, false)
        return if (date == null) null else date to result
    }

    fun setPingResult(result: Boolean) {
        // The pattern has no explicit locale or time zone, so the stored text uses the device
        // defaults, e.g. "2024-01-31 14:05:09" for a local afternoon.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val currentDate = dateFormat.format(Date())
        // The date and result are put in one editor, so they become visible together.
        sharedPreferences.edit().apply {
            putString(PREF_PING_DATE, currentDate)
            putBoolean(PREF_PING_RESULT, result)
            apply()
        }
    }


    fun removeActivitySelectionSubmitRequest(tripId: String)   {
        // The key has no prefix: the trip id plus "_request", e.g. trip "42" gives "42_request".
        val requestKey = "${tripId}_request"
        sharedPreferences.edit().apply {
            remove(requestKey)
            apply()
        }
    }

    fun removeActivitySelectionRegistrations(tripId: String)   {
        // Also unprefixed: trip "42" gives "42_reg". Removing an absent key does nothing.
        val regKey = "${tripId}_reg"
        sharedPreferences.edit().apply {
            remove(regKey)
            apply()
        }
    }




}
