/*
 * Stores trip-related state in the SharedPreferences held by Preferences: an integer marketing
 * choice and, for each trip, JSON copies of the activity registrations and of a pending selection
 * submit request. Gson turns the objects into JSON, and the keys are the trip id plus a suffix;
 * for example, trip "T1" uses "T1_reg" and "T1_request". A read returns null when nothing was
 * stored. Every write uses apply, which updates the in-memory values at once and saves them to
 * disk in the background.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.models.ActivityRegistrationDataList
import com.dalsarel.triptraka.models.ActivitySelectionSubmitRequest
import com.dalsarel.triptraka.models.TripUpdate
import com.google.gson.Gson

class BrPreferences(context: Context): Preferences(context) {
    companion object {
        private const val PREF_MARKETING_FLAG = "marketing_flag"
    }

    /**
     * Stored as the ordinal of a TripUpdate.MarketingFlag constant, with NOT_THIS_TIME's ordinal
     * as the default when unset. Reordering that enum would change what saved values mean.
     */
    var marketingFlag: Int
        get() = sharedPreferences.getInt(PREF_MARKETING_FLAG, TripUpdate.MarketingFlag.NOT_THIS_TIME.ordinal)
        set(marketingFlag) {
            val preferencesEditor = sharedPreferences.edit()
            preferencesEditor.putInt(PREF_MARKETING_FLAG, marketingFlag)
            preferencesEditor.apply()
        }

    fun getActivitySelectionRegistrations(tripId: String): ActivityRegistrationDataList? {
        val gson = Gson()
        val json = sharedPreferences.getString("${tripId}_reg", "")!!
        // A regex built from the empty string matches only the empty string, so a missing key,
        // read back as "", gives null instead of being parsed.
        val emptyRegex = "".toRegex()
        return if (!emptyRegex.matches(json)) gson.fromJson(json, ActivityRegistrationDataList::class.java) else null
    }

    fun storeActivitySelectionRegistrations(tripId: String, model: ActivityRegistrationDataList) {
        val json = Gson().toJson(model)
        val preferencesEditor = sharedPreferences.edit()
        preferencesEditor.putString("${tripId}_reg", json)
        preferencesEditor.apply()
    }

    fun getActivitySelectionSubmitRequest(tripId: String): ActivitySelectionSubmitRequest? {
        val gson = Gson()
        val json = sharedPreferences.getString("${tripId}_request", "")!!
        val emptyRegex = "".toRegex()
        return if (!emptyRegex.matches(json)) gson.fromJson(json, ActivitySelectionSubmitRequest::class.java) else null
    }

    fun storeActivitySelectionSubmitRequest(tripId: String, request: ActivitySelectionSubmitRequest) {
        //Save a copy of the request
        val json = Gson().toJson(request)
        val preferencesEditor = sharedPreferences.edit()
        // The serialized request is logged before it is stored under the same _request key that
        // getActivitySelectionSubmitRequest reads.
        Log.i(
            MainApplication.appContext(), "SubmitActivitySelection",
            "Failed to submit activity selection. Storing copy of selections $json"
        )
        preferencesEditor.putString("${tripId}_request", json)
        preferencesEditor.apply()
    }

    fun deleteActivitySubmitRequest(tripId: String) {
        // PREF_LAST_SELECTIONS_SAVED comes from Preferences and is used as a prefix, unlike the
        // _request suffix. Both entries are removed in one apply, while the _reg registrations
        // stay.
        val key = "${PREF_LAST_SELECTIONS_SAVED}$tripId"
        val preferencesEditor = sharedPreferences.edit()
        preferencesEditor.remove("${tripId}_request")
        preferencesEditor.remove(key)
        preferencesEditor.apply()
    }
}
