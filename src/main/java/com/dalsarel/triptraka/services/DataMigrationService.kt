/*
 * Moves the login token and unsent trip updates left by a previously installed app into this app's
 * storage. initialMigration runs first: it copies the old token into Preferences with isMigrating
 * set, then creates a marker file so later calls return at once. postSyncMigration only proceeds
 * while that migrating token exists, reading the old trip id list and storing each unsent update
 * through BrTripRepository. Old values are stored as escaped JSON strings, so cleanJsonString
 * strips them before parsing. One shared instance is exposed through the companion object.
 */
package com.dalsarel.triptraka.services

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.models.TripUpdate

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

// singleton
open class DataMigrationService {
    val tag: String = "S_Migration"

    /**
     * Returns true only when the marker file already exists; a run that does the migration, or
     * finds no old token, returns false.
     */
    fun initialMigration(context: Context): Boolean {
        Log.d(tag, "initialMigration entry")

        val tokenMigrated = File(context.filesDir, "token-migrated-v4.file")
        // Token already migrated; nothing to do.
        if(tokenMigrated.exists()) {
            Log.d(tag, "Token migrated already - returning")
            return true
        }

        // First check if we have any dalsarel versions
        // and migration hasn't already happened
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The old storage name comes from default preferences and falls back to "NativeStorage".
        val nativeStorage = context.getSharedPreferences(prefs.getString("NativeStorageSharedPreferencesName", "NativeStorage"), Context.MODE_PRIVATE)
        var token = nativeStorage.getString("dalsaRelToken", "")
        var secret = nativeStorage.getString("proofSecret", "")
        var type = nativeStorage.getString("loginType", "")
        var fbToken = nativeStorage.getString("fbToken", "")
        // The secret, type and fbToken are cleaned, and anything migrated, only when an old token
        // exists.
        if(!token.isNullOrEmpty()) {
            token = cleanJsonString(token)
            if(!secret.isNullOrEmpty()) {
                secret = cleanJsonString(secret)
            }
            if(!type.isNullOrEmpty()) {
                type = cleanJsonString(type)
            }
            if(!fbToken.isNullOrEmpty()) {
                fbToken = cleanJsonString(fbToken)
            }

            Log.d("DBMigrate", "Token found from previous app")

            // The JSONException from an unparseable token is not caught here and would leave the
            // marker file uncreated.
            val obj = JSONObject(token)
            val migratedToken = TokenLogin().fromMigration(obj)
            migratedToken.secret = secret
            migratedToken.isMigrating = true
            // Zero syncs and an incomplete flag make the migrated token start a fresh sync.
            migratedToken.syncCount = 0
            migratedToken.isSyncCompleted = false
            migratedToken.accessToken = fbToken
            migratedToken.platform = type
            Preferences(context).token = migratedToken
            Log.d("DBMigrate", "Token migrated")
        }

        // The marker is written whether or not a token was found, so old storage is read once; if
        // creation fails, the next call repeats the migration.
        try {
            tokenMigrated.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns false when there is no migrating token or no stored trip id list, and true
     * otherwise, even if nothing was stored.
     */
    fun postSyncMigration(context: Context): Boolean {
        Log.d(tag, "Post Sync Migration");
        val token = Preferences(context).token
        // Just an extra check
        if(token == null || !token.isMigrating) {
            return false
        }
        Log.d(tag, "Post Sync Migration");
        // Try to load all the tripupdates
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val nativeStorage = context.getSharedPreferences(prefs.getString("NativeStorageSharedPreferencesName", "NativeStorage"), Context.MODE_PRIVATE)
        val tripIds = nativeStorage.getString("tripIDs", "")
        if(tripIds.isNullOrEmpty()) {
            return false;
        }
        val tripIdsJson = cleanJsonString(tripIds)

        val array = JSONArray(tripIdsJson)
        for (i in 0 until array.length()) {
            val tripId = array.optString(i)
            // Each trip's updates sit under "updatesTripID" followed by that trip id.
            var tripUpdatesJson = nativeStorage.getString("updatesTripID" + tripId, "")
            if(!tripUpdatesJson.isNullOrEmpty()) {
                tripUpdatesJson = cleanJsonString(tripUpdatesJson)
                Log.d(tag, "STRING: " + tripUpdatesJson);
                val tripUpdates = JSONArray(tripUpdatesJson)
                for (ii in 0 until tripUpdates.length()) {
                    val item = tripUpdates.optJSONObject(ii)
                    var update = TripUpdate(null, null, null, null, null, "").fromJson(item)
                    update.tripId = tripId
                    // Only updates flagged unsent are carried over; sent ones are already on the
                    // server side of the old app.
                    if(update.unsent == true) {
                        // Clearing the id and flagging UPLOAD makes the repository treat it as a
                        // new local photo to send.
                        update.id = null
                        update.flag = TripUpdate.Flag.UPLOAD.ordinal
                        // A random UUID without hyphens and uppercased gives a 32-character sync
                        // id.
                        update.syncId = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)
                        update.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal

                        Log.d(tag, "Adding tripupdate unsent from previous app installed " + update.localImage + " with trip id " + tripId + " ");
                        BrTripRepository(context).storePhoto(update, tripId)
                    }
                }
            }
        }
        // Just return true anyway
        return true;
    }


    /**
     * Removes every backslash, then one leading and one trailing quote; e.g. "{\"a\":1}" with its
     * outer quotes becomes {"a":1}. Backslashes that belonged to the content are removed too.
     */
    fun cleanJsonString(json: String): String {
        var cleaned = json.replace("\\", "")
        if(cleaned.startsWith("\"")) { cleaned = cleaned.drop(1) }
        if(cleaned.endsWith("\"")) { cleaned = cleaned.dropLast(1) }
        return cleaned
    }

    companion object {
        val shared = DataMigrationService()
    }

}
