/*
 * Holds an access token and its lifetime, filled either by Gson through the SerializedName keys or
 * from a migration JSONObject by fromMigration, which returns the same instance for chaining.
 * needsRefresh turns expiry and expiration into a refresh point and reports whether the current
 * time is past it, logging the dates compared. The migration, refresh, sync and failure fields are
 * plain mutable state with no logic here.
 */
package com.dalsarel.triptraka.models

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.Log
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt

class TokenLogin {
    @SerializedName("AccessToken")
    var accessToken: String? = null

    @SerializedName("Expires_In")
    var expiration: Double? = null

    @SerializedName("Expiry")
    var expiry: String? = null
    var isMigrating = false
    var isRefreshing = false
    var isSyncCompleted = false

    @SerializedName("Platform")
    var platform: String? = null

    @SerializedName("Proof_Secret")
    var secret: String? = null
    var syncCount = 1
    var tokenFailures = 0

    @SerializedName("Token_Type")
    var type: String? = null

    @SerializedName("Uid")
    val uid: String? = null

    @SerializedName("Token")
    var value: String? = null
    fun bearer(): String {
        return "bearer $value"
    }

    fun needsRefresh(): Boolean {
        // exit if we dont have our required properties
        if (expiry.isNullOrEmpty() || expiration == null || expiration!!.isNaN()) {
            return false
        }
        // A value containing Z must carry milliseconds and a literal Z; any other value must be
        // space-separated date and time, and a mismatch makes parse throw.
        val expiryDateFormatString =
            if (expiry!!.contains("Z")) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd HH:mm:ss"

        val expiryDateFormat: DateFormat = SimpleDateFormat(expiryDateFormatString)
        // Both patterns read the expiry as UTC.
        expiryDateFormat.timeZone = TimeZone.getTimeZone("UTC")

        // convert device date to utc date without z
        val format = SimpleDateFormat.getDateTimeInstance()
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Formats the current time as a UTC string and parses it back in the same zone.
        val dateNow = format.parse(format.format(Date()))!!
        val dateExpiry = expiryDateFormat.parse(expiry!!)!!
        // Negative two thirds of the lifetime in seconds: an Expires_In of 3600 gives -2400, so
        // the refresh point falls 40 minutes before expiry.
        val interval = expiration!! * -.666666666666666666666666666666666666666

        // get date we try to refresh now
        val cal = Calendar.getInstance()
        cal.time = dateExpiry
        // NaN was rejected above, so roundToInt cannot throw here.
        cal.add(Calendar.SECOND, interval.roundToInt())
        val dateRefresh = cal.time
        Log.d(
            MainApplication.appContext(),
            "AccountRefresh",
            "DateExpiry $expiry DateNow: $dateNow TimeTorefresh $dateRefresh Interval $interval"
        )
        // True only once now is strictly after the refresh point, so equal instants return false.
        return dateNow.compareTo(dateRefresh) > 0
    }

    /**
     * Missing keys give empty strings rather than null, except a missing Expires_In, which gives
     * null (Gson cannot store NaN). Expiry is read from Expires_On here.
     */
    fun fromMigration(json: JSONObject): TokenLogin {
        value = json.optString("Token")
        expiry = json.optString("Expires_On")
        expiration = json.optDouble("Expires_In").takeUnless { it.isNaN() }
        type = json.optString("Token_Type")
        return this
    }
}
