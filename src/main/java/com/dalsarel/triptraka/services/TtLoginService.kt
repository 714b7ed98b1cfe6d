/*
 * Manages the user session stored in preferences. isLoggedIn combines the token, its sync state,
 * the saved trips and the account setup step into a LoginStatus. logout wipes per-trip selections,
 * photos, account data, timers, survey data and the Facebook session on a background thread.
 * refreshToken and isTokenValid handle Facebook tokens, while the "ct" platform needs no check.
 * The account step and active trip id written here are the same values that SyncTripService checks
 * before it syncs.
 */
package com.dalsarel.triptraka.services

import android.content.Context

import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.activities.AccountCreatedPage
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.SurveyPreferences
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.RatingPreference
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.login.LoginManager

import org.jetbrains.anko.doAsync

open class TtLoginService(context: Context) : TtServiceBase(context) {

    init {
        tag = "S_Login"
    }

    /**
     * Check if there is an existing access token and determine the login status.
     */
    fun isLoggedIn(): LoginStatus {

        // Stays Logout when no token is stored.
        var loginStatus = LoginStatus.Logout
        Log.d(context, tag, "Checking if user is logged in")
        val loginToken = Preferences(context).token

        if (loginToken != null) {
            if (loginToken.isSyncCompleted) {
                // check if account is properly synced. If not, proceed to account created
                val trips = TripRepository(context).findAll()

                // A fully synced token with no trips saved locally still sends the user back to
                // account creation.
                if (trips == null || trips.isEmpty()) {
                    loginStatus = LoginStatus.AccountCreated
                } else {
                    Log.i(context, tag, "User is logged in")
                    loginStatus = LoginStatus.LoggedIn
                }
            } else {

                var accountIndex = Preferences(context).accountCreatedIndex
                // Since && binds tighter than ||, this matches a non-null index equal to DONE or
                // to STEP1. For example, syncCount 2 gives RetrySync and syncCount 3 gives Logout.
                if (accountIndex != null
                        && accountIndex == AccountCreatedPage.STEP.DONE.ordinal
                        || (accountIndex != null
                        && accountIndex == AccountCreatedPage.STEP.STEP1.ordinal)) {
                    if (loginToken.syncCount < 3) {
                        Log.i(context, tag, "Token Exists but incomplete data. Try re-sync\n")
                        loginStatus = LoginStatus.RetrySync
                    } else {
                        Log.i(context, tag, "Token Exists but incomplete data. Failed re-sync and restart login\n")
                        loginStatus = LoginStatus.Logout
                    }
                } else {
                    // account creation not finished yet
                    loginStatus = LoginStatus.AccountCreated
                }
            }
        } else {
            Log.i(context, tag, "Token doesn't exist. User is not logged in.")
        }

        return loginStatus
    }

    /**
     * Logout user by clearing the token, trip selections and saved data.
     * @param isRetainToken has the option to keep the user's access token
     */
    fun logout(isRetainToken: Boolean, forceLogout: Boolean = false) = doAsync {

        // The body runs on a background thread through doAsync, so the call returns before any
        // data is cleared.
        val preferences = BrPreferences(context)
        // clear activity selections/submissions for each trip
        for (trip in BrTripRepository(context).findAll()) {
            preferences.removeActivitySelectionRegistrations(trip.id!!)
            preferences.removeActivitySelectionSubmitRequest(trip.id!!)
        }

        // A forced logout deletes only synced photos and keeps the account email for the next
        // login. A normal logout blanks that email and deletes all photos.
        if (forceLogout) {
            // clear synced photos from database
            TripRepository(context).deleteSyncedPhotos()
            // save email of the current account to preference
            val accountProfile = AccountRepository(context).getAccountProfile()
            if (accountProfile != null) {
                preferences.previousEmailLogin = accountProfile.email
            }
        } else {
            preferences.previousEmailLogin = ""
            // clear all photos from database
            TripRepository(context).deleteAllPhotos()
        }

        // clear token unless it should be retained
        if (!isRetainToken) {
            preferences.clearToken()
        }

        // clear stored account data
        BrAccountRepository(context).clearStorage()

        preferences.ratingPreference = RatingPreference()

        // reset schedule and last-called markers
        preferences.scheduleCheckTripTimerMillis = 0
        preferences.lastCheckAccountCalled = ""
        preferences.lastEmailTemplateSynced = ""
        preferences.lastCheckTripRefreshCalled = ""
        preferences.lastTripupdateDeletedCalled = ""

        // An empty active trip id makes SyncTripService stop at its blank-id check.
        preferences.tripActiveId = ""
        preferences.chatActiveId = ""

        // Resetting to STEP1 means a retained token that is not fully synced is treated by
        // isLoggedIn as RetrySync or Logout, depending on syncCount.
        preferences.accountCreatedIndex = AccountCreatedPage.STEP.STEP1.ordinal

        // clear trip locations
        preferences.deleteTripLocations()

        // clear all survey shared preferences
        SurveyPreferences(context).deleteAll()

        Log.i(context, BrBaseActivity.LOG_TAG, "Clear Token")
        Log.i(context, BrBaseActivity.LOG_TAG, "Clear Active Trip Id\n")

        // clear facebook credentials if a facebook access token exists
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }
    }

    /**
     * Refresh Facebook token.
     */
    fun refreshToken(callback: (Boolean) -> Unit){
        // If no token is stored, the callback is never called. Tokens on platforms other than "fb"
        // report success at once without any refresh.
        var preferences = Preferences(context)
        val loginToken = preferences.token
        if (loginToken != null) {
            if (loginToken.platform == "fb") {
                AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback{
                    override fun OnTokenRefreshFailed(exception: FacebookException?) {
                        exception?.let {
                            Log.e(context, tag, "OnTokenRefreshFailed >> "
                                    + "${it.javaClass.simpleName}: ${it.message}", it)
                        }
                        callback(false)
                    }

                    override fun OnTokenRefreshed(accessToken: AccessToken?) {
                        Log.d(context, tag, "OnTokenRefreshed >> $accessToken")
                        if (accessToken != null) {
                            // The new Facebook token string is copied into the stored login token
                            // and saved back so later reads see it.
                            loginToken.accessToken = accessToken.token
                            preferences.token = loginToken
                            callback(true)
                        } else {
                            callback(false)
                        }
                    }
                })
            } else {
                callback(true)
            }
        }
    }

    /**
     * Check session token if invalid.
     */
    fun isTokenValid(): TokenValidResult {

        Log.d(context, tag, "isTokenValid")

        // Invalid is returned when no token is stored or when the platform is neither "fb" nor
        // "ct".
        var result = TokenValidResult.Invalid
        var token = Preferences(context).token
        if (token != null) {
            // Four or more failures return InvalidApi before any platform check; exactly 3 still
            // continues.
            if (token.tokenFailures > 3) {
                Log.i(context, tag, "More than 3 token refresh failures, forcing log out. Resetting token failures")
                return TokenValidResult.InvalidApi
            }
            Log.d(context, tag, "${token.platform}")
            when (token.platform) {

                // Facebook Login
                "fb" -> {
                    var fbToken = AccessToken.getCurrentAccessToken()
                    Log.d(context, tag, "FB token $fbToken")
                    // A token being migrated counts as Valid without looking at the Facebook
                    // token.
                    if (token.isMigrating) {
                        result = TokenValidResult.Valid
                    } else if (fbToken != null) {
                        if (fbToken.isExpired) {
                            Log.d(context, tag, "FB token is expired")
                            result = TokenValidResult.InvalidFacebook
                        } else {
                            Log.d(context, tag, "FB token not expired")
                            result = TokenValidResult.Valid
                        }
                    } else {
                        result = TokenValidResult.InvalidFacebook
                    }
                }
                // Manual Login - no validation required
                "ct" -> {
                    Log.d(context, tag, "Email/password token - no validation required")
                    result = TokenValidResult.Valid
                }
            }
        } else {
            Log.d(context, tag, "No token found")
        }

        return result
    }
}
