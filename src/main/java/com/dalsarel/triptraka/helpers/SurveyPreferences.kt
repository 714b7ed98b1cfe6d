/*
 * Stores per-survey, per-trip notification check state in a private `SharedPreferences` file. It
 * keeps a last-check string and a count under separate key prefixes. Each key is the prefix, then
 * the survey id, then "_", then the trip id. Writes use `apply`, so they reach disk
 * asynchronously. `deleteAll` clears every key in the file.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.content.SharedPreferences

open class SurveyPreferences(private val context: Context) {

    companion object {
        private const val PREF_NAME = "SurveySettingsStorage"
        private const val PREF_LAST_CHECK_SURVEYNOTIF_CALLED = "check_surveynotif_called"
        private const val PREF_LAST_CHECK_SURVEYNOTIF_COUNT = "surveynotif_count"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getlastCheckSurveyNotification(surveyId: String, tripId: String): String? {
        // Returns null when this survey and trip pair has never been stored.
        return sharedPreferences.getString(
            PREF_LAST_CHECK_SURVEYNOTIF_CALLED + surveyId + "_" + tripId, null)
    }

    fun setlastCheckSurveyNotification(surveyId: String, tripId: String, lastCheck: String) {
        val editor = sharedPreferences.edit()
        // For example, surveyId "7" and tripId "12" give "check_surveynotif_called7_12", with no
        // separator after the prefix.
        val key = PREF_LAST_CHECK_SURVEYNOTIF_CALLED + surveyId + "_" + tripId
        editor.putString(key, lastCheck)
        editor.apply()
    }

    fun getlastCheckSurveyNotificationCount(surveyId: String, tripId: String): Int {
        // An unset count reads as 1, not 0.
        return sharedPreferences.getInt(
            PREF_LAST_CHECK_SURVEYNOTIF_COUNT + surveyId + "_" + tripId, 1)
    }

    fun setlastCheckSurveyNotificationCount(surveyId: String, tripId: String, count: Int) {
        val editor = sharedPreferences.edit()
        val key = PREF_LAST_CHECK_SURVEYNOTIF_COUNT + surveyId + "_" + tripId
        editor.putInt(key, count)
        editor.apply()
    }

    fun deleteAll() {
        Log.d(context,"DELETEPREFERENCES","DELETED")
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }

}
