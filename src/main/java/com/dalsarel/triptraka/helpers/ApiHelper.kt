/*
 * Wraps a Retrofit WebService so the app's account, trip, photo, notification and feedback
 * requests share one path for retries, token refresh and connectivity reporting. Most public
 * methods build a Retrofit Call and pass it, with a handler object, to the callback overload of
 * performCall. That overload may block on a quick ping, then enqueues the call and leaves retries
 * to the handlers. The blocking overload runs the call inline, refreshes the token through
 * accountRefresh on error code -91 or -92, and retries timeouts with a longer timeout. Connection
 * problems reach the UI as local broadcasts, and the shared refreshInFlight flag lets only one
 * token refresh run at a time in the process.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dalsarel.triptraka.BuildConfig
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.interfaces.WebService
import com.dalsarel.triptraka.models.AccountDeleteResponse
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.AddCruiseResponse
import com.dalsarel.triptraka.models.AddPhotoResponse
import com.dalsarel.triptraka.models.CruiseLine
import com.dalsarel.triptraka.models.CruiseShip
import com.dalsarel.triptraka.models.DepartureDate
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.FaqsData
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.FileUploadProgress
import com.dalsarel.triptraka.models.MessageAccountDeletionResponse
import com.dalsarel.triptraka.models.Notifications
import com.dalsarel.triptraka.models.PostChunkResponse
import com.dalsarel.triptraka.models.PostChunkStartResponse
import com.dalsarel.triptraka.models.ProfileUpdateResponse
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.models.SuccessResult
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripStatus
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.models.TripUpdateSyncStatus
import com.google.android.gms.maps.model.LatLng

import io.reactivex.FlowableEmitter

import java.net.URL
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.json.JSONObject

import retrofit2.Call

/**
 * Open, so performCall and the other open members can be overridden. Methods wrapped in doAsync
 * run on an Anko background thread; the others run on the caller's thread until the call is
 * enqueued.
 */
open class ApiHelper(val context : Context) {

    /**
     * Built from a separate RetrofitBuilder from pingService; in this class pingService is used
     * only by pingConnection.
     */
    val webService : WebService = RetrofitBuilder(context).service
    val pingService : WebService = RetrofitBuilder(context).pingService
    val tag : String = "ApiCall"

    private companion object {
        // Held in memory only, so it is shared by every ApiHelper in this process and starts clear.
        val refreshInFlight = AtomicBoolean(false)
    }

    /**
     * Adds a "_TIMEOUT" header holding the timeout in milliseconds to the call's existing Request
     * object, in place. Retries use this to ask for 7500 ms and background calls to ask for 60000
     * ms. Call it before the call is executed or enqueued.
     */
    fun <T> changeTimeout(call:Call<T>, timeout:Long){
        val client = call.request().headers
            .newBuilder().add("_TIMEOUT", timeout.toString()).build()

        call.request()
        // OkHttp's Request keeps headers in a read-only field, so reflection swaps the rebuilt
        // Headers into that same Request instance. Retrofit then sends the changed headers without
        // the Call being rebuilt.
        val reflectField = Request::class.java.getDeclaredField("headers")
        reflectField.isAccessible = true
        reflectField.set(call.request(), client)
    }

    /**
     * Lets a call set its handlers with setOnFailure and setOnResponse inside a block. The
     * configured BrCallbackRetrofit is then passed to the call's own enqueue.
     */
    fun <T> Call<T>.enqueue(callback: BrCallbackRetrofit<T>.() -> Unit) {
        val retrofitCallback = BrCallbackRetrofit<T>()
        callback(retrofitCallback)
        enqueue(retrofitCallback)
    }

    /**
     * Async overload. The callback gets Pair(body, null) on success and Pair(body, error) on an
     * error response. It gets null when the ping fails, the last attempt fails, a token refresh
     * fails, or no token is stored. ApiHelperPerformCallResponseHandler and
     * ApiHelperPerformCallFailureHandler handle the answer. The pair is typed with non-null members
     * to suit the handler classes, but either member can still be null.
     */
    open fun <T> performCall(
        call : Call<T>,
        isShowInternetError : Boolean = false,
        isBackground : Boolean = false,
        timeout : Long = 3000,
        retryCount : Int = 0,
        callback: (Pair<T & Any, ErrorResponse>?) -> Unit) {

        Log.i(context,tag,"\nPrepare to call ${call.request().url} timeout: $timeout showError: $isShowInternetError")

        val urlPerform = call.request().url.toString()
        // Background calls skip the ping, and so does the 7500 ms timeout used on retries. Every
        // other call pings unless a recent ping succeeded.
        var needPing = !isBackground && timeout != 7500L
        val pingResult = Preferences(context).getPingResult()

        if(needPing && pingResult != null){
            val lastPingDuration = Utils.getDateDifferenceSeconds(pingResult.first)!!
            Log.i(context,tag,"Last successful ping ${lastPingDuration}s ago ")

            // For example, a successful ping 3 s ago skips the ping for this call, while one 8 s
            // ago, or a failed one 2 s ago, pings again.
            if(lastPingDuration <= 5)
            {
                if(pingResult.second){
                    Log.i(context,tag,"No ping needed for ${call.request().url}")
                    needPing = false
                }
            }
        }

        if(needPing){

            // pingConnection(...).get() blocks the current thread for the whole ping, including
            // its DNS check and any 7500 ms retry inside the blocking performCall. Callers not
            // wrapped in doAsync block their own thread here.
            Log.i(context,tag,"Pinging for ${call.request().url}")

            // Do quick ping test to avoid long timeout attempt.
            val networkStatus = pingConnection(3000, urlPerform, false).get()

            if(networkStatus == NetworkStatus.UNAVAILABLE || networkStatus == NetworkStatus.TIMEOUT) {

                Log.i(context,tag,"Network unavailable for  ${call.request().url}")

                if (!isBackground && isShowInternetError) {
                    sendConnectionBroadcast(NetworkStatus.UNAVAILABLE)
                }

                // The callback gets null before the call is cancelled. The request was never sent,
                // so the handlers never run for this attempt.
                callback(null)
                call.cancel()

                return
            }
        }

        // From here `context` is this ApiHelper, not the Android Context; the handlers get it as
        // their helper and recurse through its performCall.
        val context = this

        // make new cloned call
        val newCall  = if(call.isExecuted())  call.clone() else call

        // new cloned call for the non foreground task, to allow longer timeout
        if(isBackground){
            // Only background calls get the longer 60000 ms timeout header; foreground calls keep
            // whatever the request already carries.
            changeTimeout(newCall, 60000)
        }

        // Taken just before enqueue so the response handler can measure the round trip.
        val startTime = java.util.Date().time

        // The handlers hold the call to retry in a shared ref and take the callback untyped.
        val callToExecute = Ref.ObjectRef<Call<*>>().apply { element = newCall }
        // This cast is unchecked because function types are erased at runtime. Nothing is checked
        // here, and a wrong body type would only fail where the handlers' result is used.
        val handlerCallback = callback as (Pair<Any?, ErrorResponse?>?) -> Unit

        // Uses the enqueue extension above. The failure handler gets the original call and
        // timeout, and the response handler also gets startTime and retryCount. callToExecute is
        // the shared slot through which they can swap in the call to retry.
        newCall.enqueue {
            setOnFailure { _, t -> ApiHelperPerformCallFailureHandler(context, call, timeout, isBackground, callToExecute, isShowInternetError, handlerCallback)(t) }
            setOnResponse { _, response -> ApiHelperPerformCallResponseHandler(isBackground, timeout, context, startTime, call, handlerCallback, callToExecute, retryCount, isShowInternetError)(response) }
        }
    }

    open fun <T> performCall(
        call: Call<T>,
        isShowInternetError: Boolean = false,
        isBackground: Boolean = false,
        timeout: Long = 3000,
        isPing: Boolean = false,
        retryCount : Int = 0
    ) : Pair<T?, ErrorResponse?>? {

        // Blocking overload, which runs the request on the calling thread. It returns Pair(body,
        // null) on success, Pair(body, error) on an error response, and null when token handling
        // gives up or both timeout attempts fail. isPing is accepted but not read here.
        Log.i(context,tag,"Prepare to call ${call.request().url} timeout: $timeout showError: $isShowInternetError")

        // make new cloned call
        val newCall = if(call.isExecuted()) call.clone() else call

        // new cloned call for the non foreground task, to allow longer timeout
        if(isBackground){
            // Same rule as the async overload: background calls send a 60000 ms timeout header and
            // foreground calls keep theirs.
            changeTimeout(newCall, 60000)
        }

        try {
            val startTime = java.util.Date().time

            // Run call on background. This is the point the call is made to the API.
            val finishTime = newCall.execute()

            // isSuccessful covers HTTP 2xx only; any other status goes to the error-body branch.
            if(finishTime.isSuccessful){

                // Log response time
                val difference = java.util.Date().time - startTime
                Log.d(context, "NETWORK", "Response Received after ${difference}ms for ${call.request().url}")

                // Success - return response from the call.
                return Pair(finishTime.body(), null)
            }
            else{

                // Process Error Response
                val errorBody = finishTime.errorBody()!!.string().toString()

                Log.i(context, tag, "Error $errorBody for ${call.request().url}")

                // The error body must be a JSON object. A body that fails to parse throws inside
                // the try, so it follows the exception path below, including its timeout retry.
                val error = ErrorResponse(JSONObject(errorBody))

                // Check for expired token and trying to refresh token on specific error code
                if((error.code == -91 || error.code == -92) && retryCount < 2){

                    // retryCount < 2 caps token retries at two. For example, with retryCount 0 an
                    // error -91 leads to a refresh and a retry with 1; if that retry gets -92
                    // again, it retries with 2. A third such error is returned as Pair(body,
                    // error).
                    Log.i(context, tag, "Token Expired")

                    val currentToken = Preferences(context).getToken()

                    // With no stored token there is nothing to refresh, so null is returned
                    // without a broadcast.
                    if (currentToken == null) {
                        return null
                    }

                    // accountRefresh(false) skips the expiry check, so it refreshes unless another
                    // refresh already holds refreshInFlight. In that case it returns true at once
                    // and the call is simply retried.
                    if(currentToken.needsRefresh()) {

                        Log.i(context, tag, "Refreshing Token")

                        // Blocks this thread on the Future that accountRefresh returns until the
                        // refresh finishes.
                        val result = accountRefresh(false).get()

                        if (result) {
                            // perform the call again
                            return performCall(newCall, isShowInternetError, isBackground, 3000, false, retryCount + 1)
                        } else {
                            // A failed refresh is reported as ERROR_RESPONSE carrying the server's
                            // original message and code. error.code is non-null here because it
                            // matched -91 or -92.
                            sendConnectionBroadcast(NetworkStatus.ERROR_RESPONSE, error.message, error.code!!)
                            return null
                        }
                    }

                    Log.i(context, tag, "Perform call again with the new token Retry: $retryCount")

                    // Used when the stored token doesn't report needsRefresh. The same call is
                    // sent again, and the timeout is reset to 3000 ms.
                    return performCall(newCall, isShowInternetError, isBackground, 3000, false, retryCount +1)
                }

                Log.d(context, "ApiHelper", "Error response received for ${call.request().url}")
                // The body is usually null for a non-2xx response; the parsed error is the part
                // callers read.
                return Pair(finishTime.body(), error)
            }

        } catch (e: Exception) {

            // Reached for network exceptions, JSON parse failures and anything else thrown above.
            Log.i(context,tag,"Exception1: ${e.message}")

            val message = e.message

            // Retry when timeout is occured on quick retry with timeout 3s we will retry with longer timeout
            // This could allow in the resolving portion retry.
            if(!isBackground && timeout == 3000L) {

                // Matching is done on the exception text, case-insensitively. An exception with a
                // null message never matches and falls through to the generic retry below.
                if(message?.contains("timeout", true) == true
                    || message?.contains("failed to connect", true) == true
                    || message?.contains("timed out", true) == true) {

                    Log.i(context,tag, "Exception2: ${e.message}")
                    Log.i(context,tag, "** RETRY with longer timeout ${call.request().url}")

                    val retryCall = newCall.clone()
                    // The clone gets the 7500 ms header, which also marks it as the second
                    // attempt: a failure at 7500 ms is not retried again.
                    changeTimeout(retryCall, 7500L)

                    if (isShowInternetError) {
                        sendConnectionBroadcast(NetworkStatus.CONNECTING)
                    }

                    // The retry passes only four arguments, so retryCount goes back to 0. A token
                    // error on the retried call can therefore trigger its own refreshes.
                    return performCall(
                        retryCall,
                        isShowInternetError,
                        isBackground,
                        7500L
                    )
                }
            }

            Log.e(context,tag,"Exception3: ${e.message}")

            // Any other failure at 3000 ms, including a background call or an unmatched message,
            // also gets one 7500 ms retry, but without the CONNECTING broadcast.
            if(timeout == 3000L)
            {
                val retryCall = newCall.clone()
                changeTimeout(retryCall, 7500L)
                Log.e(context,tag, "Exception3: Perform call again with second timeout")

                return performCall(
                    retryCall,
                    isShowInternetError,
                    isBackground,
                    7500L
                )
            }

            // TIMEOUT is broadcast only after the 7500 ms attempt fails. Failures at any other
            // timeout return null without a broadcast.
            if (isShowInternetError && timeout == 7500L) {
                sendConnectionBroadcast(NetworkStatus.TIMEOUT)
            }

            // Null tells callers of the blocking overload that no response was obtained; they
            // can't tell a timeout from any other exception.
            return null
        }
    }

    /**
     * isShowInternetError is true, so a failed ping broadcasts UNAVAILABLE to the UI. The string
     * "ct" and addToExisiting are passed to the service as given.
     */
    fun login(username: String, password: String, addToExisiting: Boolean = false, callback: (Pair<TokenLogin, ErrorResponse>?) -> Unit) = doAsync{
        val call = webService.appLogin("ct", addToExisiting, username, password)
        performCall(call, true, callback = ApiHelperLoginCallback(callback) )
    }

    /**
     * Same flow as login, with "fb" and the access token in place of a username and password.
     */
    fun fbLogin(accessToken: String, addToExistingAccount: Boolean, callback: (Pair<TokenLogin?, ErrorResponse>?) -> Unit) = doAsync {
        val call = webService.fbLogin("fb", accessToken, addToExistingAccount)
        performCall(call, true, callback = FbLoginHandler(callback) )
    }

    fun createAccount(
        username: String,
        password: String,
        firstName: String,
        lastName: String,
        callback: (Pair<TokenLogin?, ErrorResponse>?) -> Unit) = doAsync {

        val call = webService.createAccount("ct", false, username, password,firstName, lastName)
        performCall(call, true, callback = CreateAccountHandler(callback) )
    }

    /**
     * The handler also gets this ApiHelper and the accepted flag alongside the Boolean callback.
     */
    fun readTerms(accepted: Boolean = true,callback: (Boolean) -> Unit) = doAsync {
        val call = webService.readterms(accepted)
        performCall(call, callback = ApiHelperReadTermsCallback(this@ApiHelper, accepted, callback))
    }

    /**
     * The coroutine stays suspended until ForgotPasswordHandler resumes the continuation.
     * performCall returns once the call is enqueued, or as soon as it has given up after a failed
     * ping.
     */
    suspend fun forgotPassword() = suspendCancellableCoroutine<String?> { cont ->
        val call = webService.forgotPassword()
        performCall(call, callback = ForgotPasswordHandler(cont) )
    }

    fun accountProfile(retry: Boolean = false, callback: (Pair<AccountProfile, ErrorResponse>?) -> Unit)
    {
        // With no stored token the callback gets null and no request is made. The signature is a
        // timestamp signed with the token secret, and the server receives both.
        val token = Preferences(MainApplication.appContext()).getToken() ?: return callback(null)
        val signature = Utils.getTimestamSignatureNow()
        val hash = Utils.hashMac(signature, token.secret)

        val call = webService.accountProfile(signature, hash)
        performCall(call, callback = AccountProfileRetry(retry, this, callback) )
    }

    /**
     * Runs on a background thread and returns a Future<Boolean>. true means nothing needed
     * refreshing, another refresh was already running, or the refresh succeeded; false means the
     * refresh request failed. The blocking performCall waits on this Future.
     */
    fun accountRefresh(checkExpiry: Boolean = true) = doAsyncResult {

        val context = this@ApiHelper

        // A missing token counts as success, so callers go ahead without a refresh.
        val token = Preferences(context.context).getToken() ?: return@doAsyncResult true

        // The refresh runs only if the token needs it (or checkExpiry is false) and this caller
        // wins the compareAndSet from false to true. A losing caller skips to the final return
        // true without waiting for the winner.
        if((token.needsRefresh() || !checkExpiry) && refreshInFlight.compareAndSet(false, true)) {

            // refreshInFlight makes other callers skip a second refresh. isRefreshing is still saved
            // with the token; each result branch below clears both again.
            token.isRefreshing = true
            Preferences(context.context).setToken(token)

            // The refresh request is signed by hashing the current token value with the current
            // secret. Both must be present on the stored token.
            val tokenValue =  token.value!!
            val hash = Utils.hashMac(tokenValue, token.secret!!)

            Log.d(context.context, "AccountRefresh", "Token expiry (approx) ${token.expiry}, checkExpiry $checkExpiry isRefreshing: ${token.isRefreshing}")
            Log.d(context.context, "AccountRefresh", "Preparing to refresh token")

            val call = context.webService.accountRefresh(tokenValue, hash)
            // Blocking call on this doAsync thread. An expired-token error here leads performCall
            // back into accountRefresh, which returns true at once because a refresh is already
            // in flight.
            val response = context.performCall(call)

            if(response != null){
                val accountData = response.first

                if(accountData != null)
                {
                    Log.d(context.context, "AccountRefresh", "Account refresh completion" )

                    // Copy the sync value from the previous token.
                    accountData.isSyncCompleted = token.isSyncCompleted
                    accountData.syncCount = token.syncCount
                    accountData.isRefreshing = false
                    accountData.platform = token.platform
                    accountData.accessToken = token.accessToken
                    accountData.isMigrating = token.isMigrating

                    // The new token is saved before refreshInFlight is cleared. A caller that
                    // passes the flag right after that reads the refreshed token, not the old one.
                    Preferences(context.context).setToken(accountData)
                    refreshInFlight.set(false)
                    Log.d(context.context, "AccountRefresh", "Refreshed Token $accountData" )
                    return@doAsyncResult true
                }
                else {
                    token.isRefreshing = false
                    // tokenFailures is incremented and saved on each failed refresh; this class
                    // only increments it and never reads it.
                    token.tokenFailures = token.tokenFailures + 1
                    Preferences(context.context).setToken(token)
                    refreshInFlight.set(false)

                    val error = response.second
                    if(error != null){
                        Log.e(context.context, "AccountRefresh", "Failed to refresh account ${error.message}" )
                    }
                    return@doAsyncResult false
                }
            }
            else{
                Log.e(context.context, "AccountRefresh", "Failed to refresh account null response" )
                // A null response means the blocking performCall gave up, for example after both
                // timeout attempts failed. The failure is counted the same way as an empty body.
                token.tokenFailures = token.tokenFailures + 1
                token.isRefreshing = false
                Preferences(context.context).setToken(token)
                refreshInFlight.set(false)
                return@doAsyncResult false
            }
        }
        else
        {
            Log.d(context.context, "AccountRefresh", "Skip token refresh")
        }

        // Also the result of the skip branch, so a concurrent caller sees true even though the
        // other thread's refresh may still fail.
        return@doAsyncResult true
    }

    /**
     * Runs on the caller's thread and expects a stored token. The retry flag and all request
     * fields are handed to AccountDeleteRetry so it can issue the request again.
     */
    fun accountDelete(permanent: Boolean, keepMedia: Boolean, comment: String, reason: String, retry: Boolean = false,callback: (Pair<AccountDeleteResponse, ErrorResponse>?) -> Unit)   {

        val token = Preferences(MainApplication.appContext()).getToken()

        val signature = Utils.getTimestamSignatureNow()
        // Only the timestamp signature is signed here; the delete options and reason are sent
        // unsigned.
        val hash = Utils.hashMac(signature, token!!.secret)

        val call = webService.accountDelete(permanent, keepMedia, reason, comment, signature, hash)
        performCall(call, callback = AccountDeleteRetry(retry, this, permanent, keepMedia, comment, reason, callback))
    }

    /**
     * The callback takes two separate arguments rather than a Pair, and isShowInternetError is
     * true, so a failed ping is broadcast to the UI.
     */
    fun accountProfileUpdate(firstName: String, lastName: String, email: String, retry: Boolean = false, callback: (ProfileUpdateResponse?, ErrorResponse?) -> Unit) {

        val token = Preferences(context).getToken()

        val signature = Utils.getTimestamSignatureNow()
        // The HMAC input is the plain concatenation of first name, last name, email and signature,
        // with no separators.
        val hash = Utils.hashMac("$firstName$lastName$email$signature", token!!.secret)

        val call = webService.accountProfileUpdate(firstName, lastName, email, signature, hash)
        performCall(call, true, callback = AccountProfileUpdateRetry(retry, this, firstName, lastName, email, callback))
    }

    fun accountStatus(callback: (Pair<AccountStatus, ErrorResponse>?) -> Unit) = doAsync {

        val call = webService.accountStatus(true)
        performCall(call, callback = AccountStatusCallback(callback))
    }

    fun updateAccountSettings(poiEnable: Boolean, callback: (Any?) -> Unit) = doAsync {
        val call = webService.updateAccountSettings(poiEnable)
        performCall(call, true, callback = UpdateAccountSettingsCallback(callback))
    }

    fun resendVerification(callback: (Any?) -> Unit) = doAsync {
        val call = webService.resendEmailVerification()
        performCall(call, callback = ApiHelperResendVerificationCallback(callback))
    }

    fun emailRecipients(callback: (Pair<List<EmailRecipient>, ErrorResponse>?) -> Unit) = doAsync {
        val token = Preferences(context).getToken()
        val call = webService.getSocialEmails()
        performCall(call, callback = EmailRecipientsHandler(callback))
    }

    fun socialAddEmail(email : String, callback: (JSONObject?) -> Unit) = doAsync{
        val call = webService.addEmail(email)
        performCall(call, true, callback = SocialAddEmailResponseCallback(callback))
    }

    fun deleteEmail(id : String, callback: (Any?) -> Unit) = doAsync {

        val token = Preferences(context).getToken()
        val call = webService.deleteEmail(id)
        performCall(call, true, callback = DeleteEmailHandler(callback))
    }

    fun getTrips(callback: (List<Trip>?) -> Unit) = doAsync {
        val call = webService.getTrips()
        performCall(call, callback = TripsHandler(callback))
    }

    fun getTripsFeature(tripId : String, isBackground : Boolean = false, callback: (JSONObject?) -> Unit) = doAsync {
        val call = webService.getTripFeatures(tripId)
        performCall(call, isBackground = isBackground, callback = TripsFeatureHandler(callback))
    }

    fun getTripLocations(tripId : String, isBackground : Boolean = false, callback: (JSONObject?, ErrorResponse?) -> Unit) = doAsync {

        val call = webService.getTripLocations(tripId)
        performCall(call, isBackground = isBackground, callback = TripLocationsHandler(callback))
    }

    fun getTripLocation(tripId : String, isBackground : Boolean = false, callback: (LatLng?) -> Unit) = doAsync {

        val call = webService.getTripLocation(tripId)
        performCall(call, isBackground = isBackground, callback = TripLocationHandler(callback))
    }

    /**
     * Returns null through the callback, without a request, when no token is stored. The token is
     * logged in full with its toString.
     */
    fun getTrip(id : String, isBackground : Boolean = false, callback: (Pair<Trip?, ErrorResponse>?) -> Unit) = doAsync {

        val token = Preferences(context).getToken()

        if(token == null) {
            callback(null)
            return@doAsync
        }

        Log.d(context, "TokenLoginTrip", "$token")

        val call = webService.getTrip(id, true)
        performCall(call,isBackground = isBackground, callback = TripHandler(callback))
    }

    fun getTripStatus(id : String, isBackground : Boolean = false, callback: (TripStatus?) -> Unit) = doAsync {

        val call = webService.getTripSTatus(id)
        performCall(call, isBackground = isBackground, callback = TripStatusHandler(callback))
    }

    fun deleteTrip(id : String, isShowInternetError: Boolean = false, callback: (Pair<Any?, ErrorResponse>?) -> Unit) = doAsync {

        val call = webService.deleteTrip(id)
        performCall(call, isShowInternetError, callback = DeleteTripHandler(callback))
    }

    /**
     * Sent as a background call, so it skips the ping and gets the 60000 ms timeout header.
     * confirmTrip below does the same.
     */
    fun addCruise(id: String, callback: (Pair<AddCruiseResponse, ErrorResponse>?) -> Unit) = doAsync {

        val call = webService.addTrip(id, true)
        performCall(call, isBackground = true, callback = AddCruiseCallback(callback))
    }

    fun confirmTrip(id : String, callback: (Pair<Any?, ErrorResponse>?) -> Unit) = doAsync {
        val call = webService.confirmTrip(id)
        performCall(call, isBackground = true, callback = ConfirmTripHandler(callback))
    }

    /**
     * Runs in doAsync and blocks that thread on the trip lookup Future.
     */
    fun addPhoto(tripUpdateUpload: TripUpdate, emitter: FlowableEmitter<FileUploadProgress>, isBackground: Boolean = false, callback: (AddPhotoResponse?) -> Unit) = doAsync {

        val context = this@ApiHelper
        val tripChosen = BrTripRepository(context.context).find(tripUpdateUpload.tripId!!).get() as Trip?

        val gpsDevice = tripChosen?.gpsDevice
        // With no trip or no GPS device, the low-res image is used; when a device is present, its
        // allowHiResImages flag must be non-null.
        val isAllowHiRes = if(gpsDevice != null) gpsDevice.allowHiResImages!! else false

        val localImage: String =
            if(isAllowHiRes) tripUpdateUpload.localImage as String
            else {
                Log.d(context.context, "addPhoto", "Allow HiRes is disabled. Sending low res image")
                tripUpdateUpload.getLowResImage()!!
            }

        // timestamp with signature
        val timestamp = Utils.getTimeStamp()
        val signature = Utils.getTimestampSignature(timestamp)

        val imageMD5 = Utils.getImageMD5(localImage)

        // hashmac
        val hash = "${tripUpdateUpload.tripId}${tripUpdateUpload.message}$imageMD5$signature"
        val hashMac = Utils.hashMac(hash, Preferences(context.context).getToken()!!.secret)
        val clientVersion = ImageUtility.getMimeType(context.context, localImage) ?: "image/jpg"

        // AddPhotoTask builds, signs and sends the multipart request itself, choosing the image by
        // Wi-Fi state.
        AddPhotoTask(tripUpdateUpload, context, emitter, isBackground, callback).invoke(this)
    }

    /**
     * First step of a chunked upload, sent as a background call through the async performCall. It
     * picks the image with the same hi-res rule as postChunk, so the MD5 sent here describes the
     * same file the chunks are cut from.
     */
    fun postChunkStart(tripUpdate: TripUpdate, isBackground: Boolean = false, retry: Boolean = false, callback: (Pair<PostChunkStartResponse?, ErrorResponse?>?) -> Unit) {

        val context = this@ApiHelper

        // With no stored token the callback gets null and nothing is sent.
        val token = Preferences(context.context).getToken() ?: return callback(null)

        val repositoryTrip = BrTripRepository(context.context)

        // Blocks the caller's thread on the repository Future, since this method isn't wrapped in
        // doAsync.
        val tripRepo = repositoryTrip.find(tripUpdate.tripId!!).get() as Trip?

        val isAllowHiRes = if(tripRepo?.gpsDevice != null) tripRepo.gpsDevice!!.allowHiResImages!! else false

        val localImage: String =
            if(isAllowHiRes) tripUpdate.localImage as String
            else {
                Log.d(context.context, tag, "Allow HiRes is disabled. Sending low res image")
                tripUpdate.getLowResImage()!!
            }

        // timestamp with signature
        val timestamp = Utils.getTimeStamp()
        val signature = Utils.getTimestampSignature(timestamp)

        val imageMD5 = Utils.getImageMD5(localImage)

        // hashmac
        val hash = "${tripUpdate.tripId}${tripUpdate.message}$imageMD5$signature"
        val hashMac = Utils.hashMac(hash, token.secret)
        val clientVersion = ImageUtility.getMimeType(context.context, localImage) ?: "image/jpg"

        // tripId, emails, latitude, longitude, visible and syncId must be non-null. The optional
        // text fields fall back to "" and the flags to false. The second-to-last argument is "3"
        // only when the email list is non-empty, otherwise null.
        val call = context.webService.postChunkStart(
            tripUpdate.tripId!!,
            imageMD5,
            tripUpdate.message ?: "",
            clientVersion,
            timestamp,
            tripUpdate.imageTimestamp ?: "",
            hashMac,
            tripUpdate.isCollage ?: false,
            tripUpdate.emails!!,
            tripUpdate.latitude!!.toString(),
            tripUpdate.longitude!!.toString(),
            tripUpdate.allowCompanyMarketing ?: false,
            tripUpdate.allowGroupAlbum ?: false,
            tripUpdate.allowShareLink ?: false,
            tripUpdate.visible!!,
            tripUpdate.syncId!!,
            if(tripUpdate.emails!!.isNotEmpty()) "3" else null,
            tripUpdate.imageExif
        )

        // chunk call
        context.performCall(call, false, true, 3000, 0, callback = ApiHelperPostChunkStartHandler(retry, this, tripUpdate, callback) )
    }

    /**
     * Sends one chunk of a multipart upload. chunkIndex must lie within the list returned by
     * Utils.getChunkByteArray, or the lookup throws on the caller's thread. Each call reads and
     * chunks the whole image again but sends only the chunk at chunkIndex.
     */
    fun postChunk(chunkIndex: Int, tripUpdate: TripUpdate, retry: Boolean = false, callback: (Pair<PostChunkResponse?, ErrorResponse?>?) -> Unit) {

        val context = this@ApiHelper

        // check token
        val token = Preferences(context.context).getToken() ?: return callback(null)

        val repositoryTrip = BrTripRepository(context.context)

        val tripRepo = repositoryTrip.find(tripUpdate.tripId!!).get() as Trip?

        val isAllowHiRes = if(tripRepo?.gpsDevice != null) tripRepo.gpsDevice!!.allowHiResImages!! else false

        val localImage: String =
            if(isAllowHiRes) tripUpdate.localImage as String
            else {
                val lowResimage = tripUpdate.getLowResImage()

                Log.d(context.context, tag, "Allow HiRes is disabled. Sending low res image $lowResimage")

                tripUpdate.getLowResImage()!!
            }

        // Chunks must come out the same on every call, because totalChunk is taken from tripUpdate
        // and not from this list. chunkList must also be non-null.
        val chunkList = Utils.getChunkByteArray(context.context, localImage)

        val chunkByte = chunkList!![chunkIndex]

        val id = tripUpdate.id!!
        val totalChunk = tripUpdate.totalChunk

        val timestamp = Utils.getTimeStamp()
        val signature = Utils.getTimestampSignature(timestamp)
        val chunkMD5 = Utils.getChunkImageMD5(chunkByte)

        // The HMAC covers the upload id, this chunk's MD5 and the signature. The MD5 is sent as
        // its own form field so each chunk can be checked on its own.
        val hash = "$id${chunkMD5}$signature"
        val hashMac = Utils.hashMac(hash, token.secret)

        // Every field, including the plain strings, is sent as a multipart/form-data part. The
        // file part is named chunk_<index>.jpg whatever the image's real type.
        val requestFile = chunkByte.toRequestBody("multipart/form-data".toMediaTypeOrNull())

        val multiPart = MultipartBody.Part.createFormData("file", "chunk_$chunkIndex.jpg", requestFile )

        val mediaId = id.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val currentChunkBody = chunkIndex.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val totalChunkBody = totalChunk.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val chunkMd5Body = chunkMD5.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val timestampBody = timestamp.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val hashMacBody = hashMac.toRequestBody("multipart/form-data".toMediaTypeOrNull())

        val call = webService.postChunk(
            mediaId,
            currentChunkBody,
            totalChunkBody,
            chunkMd5Body,
            timestampBody,
            hashMacBody,
            multiPart)

        // Arguments are positional: no error broadcast, background (so no ping and a 60000 ms
        // timeout header), 3000 ms and retryCount 0. The last argument is the callback.
        performCall(call, false, true, 3000, 0, ApiHelperPostChunkHandler(retry, this, chunkIndex, tripUpdate, callback) )
    }

    fun getPhoto(photoId : Int, isBackground: Boolean = false, callback: (TripUpdate?) -> Unit) = doAsync {

        val token = Preferences(context).getToken()
        val call = webService.getTripUpdate(photoId)

        performCall(call, isBackground = isBackground, callback = PhotoHandler(callback))
    }

    fun getTripPhotos(tripId : String, callback: (List<TripUpdate>?) -> Unit) = doAsync {

        val call = webService.getTripPhotos(tripId)
        performCall(call, callback = TripPhotosHandler(callback))
    }

    fun getTripPhotosDeleted(tripId: String, callback: (List<Int>?) -> Unit) = doAsync {
        val call = webService.getTripUpdateDeleted(tripId)
        performCall(call, callback = TripPhotosDeletedHandler(callback))
    }

    /**
     * Runs on the caller's thread and expects a stored token. Because isShowInternetError is true,
     * a foreground call that fails its ping broadcasts UNAVAILABLE.
     */
    fun deleteTripUpdate(id: Int, isBackground: Boolean = false, retry: Boolean = false, callback: (Any?) -> Unit) {

        val token = Preferences(context).getToken()

        val signature = Utils.getTimestamSignatureNow()
        // Signs the update id followed by the timestamp signature.
        val hash = Utils.hashMac("$id$signature", token!!.secret)

        val call = webService.deleteTripUpdate(id.toString(), signature, hash)
        performCall(call, true, isBackground, callback = DeleteTripUpdateRetryHandler(retry, this, id, callback))
    }

    fun tripUpdateSyncStatus(syncId: String, callback: (TripUpdateSyncStatus?) -> Unit) = doAsync {

        val context = this@ApiHelper
        val call = context.webService.getTripUpdateSyncStatus(syncId)
        context.performCall(call, callback = TripUpdateSyncStatusCallback(callback))
    }

    fun getEmailTemplate(id : String, isBackground: Boolean, callback: (EmailTemplate?) -> Unit) = doAsync {

        val call = webService.getEmailTemplate(id)
        performCall(call, isBackground = isBackground, callback = EmailTemplateHandler(callback))
    }

    fun getEmailTemplateStatus(id : String, isBackground: Boolean, callback: (EmailTemplate?) -> Unit) = doAsync {
        val call =  webService.getEmailTemplateStatus(id)
        performCall(call, isBackground = isBackground, callback = EmailTemplateStatusHandler(callback))
    }

    /**
     * Runs on the caller's thread and expects a stored token. message, visible and emails must be
     * non-null, and so must the two marketing flags when emails is empty.
     */
    fun editTripUpdate(
        tripUpdate: TripUpdate,
        isBackground: Boolean = false,
        retry: Boolean = false,
        callback: (Any?) -> Unit
    ){

        val token = Preferences(context).getToken()

        val signature = Utils.getTimestamSignatureNow()
        val hash =
            Utils.hashMac("${tripUpdate.id}${tripUpdate.message}$signature", token!!.secret)

        // The email list picks the endpoint. An empty list uses editTripUpdate with the marketing
        // and group-album flags; a non-empty list uses editTripUpdatePlatform with "3" and without
        // those flags. Each endpoint has its own retry handler.
        if (tripUpdate.emails!!.isEmpty()) {
            val call = webService.editTripUpdate(
                tripUpdate.id.toString(),
                signature,
                hash,
                tripUpdate.message!!,
                tripUpdate.visible!!,
                tripUpdate.allowCompanyMarketing!!,
                tripUpdate.allowGroupAlbum!!,
                "",
                tripUpdate.emails!!
            )

            performCall(
                call,
                isBackground = isBackground,
                callback = EditTripUpdateRetryHandler(retry, this, tripUpdate, isBackground, callback )
            )

        } else {

            val call = webService.editTripUpdatePlatform(
                    tripUpdate.id.toString(),
                    signature,
                    hash,
                    tripUpdate.message!!,
                    tripUpdate.visible!!,
                    "",
                    tripUpdate.emails!!,
                    "3"
                )

            performCall(
                call,
                isBackground = isBackground,
                callback = EditTripUpdatePlatformRetryHandler(retry, this, tripUpdate, isBackground, callback )
            )
        }
    }

    fun getFaqs(callback: (FaqsData?) -> Unit) = doAsync {
        val call = webService.getFaqs("array")
        performCall(call, callback = FaqsHandler(callback))
    }

    fun getFeatureContent(callback: (FeaturesContent?) -> Unit) = doAsync {
        val call = webService.getFeatures()
        performCall(call, callback = FeatureContentHandler(callback))
    }

    fun getAboutApiVersion(callback: (String?) -> Unit) = doAsync {
        val call = webService.getAbout()
        performCall(call, callback = AboutApiVersionHandler(callback))
    }

    fun getCruiseLines(callback: (List<CruiseLine>?) -> Unit) = doAsync {
        val call = webService.getCruiseList()
        performCall(call, callback = CruiseLinesHandler(callback))
    }

    /**
     * Suspends until CruiseShipsHandler resumes the continuation. A failed ping still passes null
     * to that handler, so the result then depends on how the handler treats null.
     */
    suspend fun getCruiseShips(operatorId: String) = suspendCancellableCoroutine<List<CruiseShip>?>  {cont ->

        val call = webService.getShipList(operatorId)
        performCall(call, callback = CruiseShipsHandler(cont) )
    }

    fun logFeedback(tripId: String, log: String, syncId: String, callback: (SuccessResult?) -> Unit) = doAsync {

        val call = webService.feedbackLog(tripId, log, syncId)
        performCall(call, callback = LogFeedbackHandler(callback) )
    }

    /**
     * Suspending twin of the callback logFeedback above, using the same request with a
     * continuation-based handler.
     */
    suspend fun logFeedback(tripId: String, log: String, syncId: String) = suspendCancellableCoroutine<SuccessResult?> { cont ->

        val call = webService.feedbackLog(tripId, log, syncId)
        performCall(call, callback = ApiHelperLogFeedbackCallback(cont) )
    }

    fun sendFeedback(auto: Boolean = false, tripId: String, message: String, type: Int, allowDiagnostic: Boolean, callback: (SuccessResult?) -> Unit) = doAsync {

        val call = webService.feedbackSubmit(tripId, message, type, 0,  auto, allowDiagnostic)
        performCall(call, true, callback = SendFeedbackCallback(callback) )
    }

    /**
     * Suspending twin of sendFeedback with the same request; both versions show internet errors.
     */
    suspend fun sendFeedback(auto: Boolean = false, tripId: String, message: String, type: Int, allowDiagnostic: Boolean) = suspendCancellableCoroutine<SuccessResult?> { cont ->

        val call = webService.feedbackSubmit(tripId, message, type, 0,  auto, allowDiagnostic)
        performCall(call, true, callback = SendFeedbackContinuation(cont) )
    }

    suspend fun getDepartureDates(gpsId: String) = suspendCancellableCoroutine<List<DepartureDate>?> { cont ->

        val token = Preferences(context).getToken()
        val call = webService.getDepartureDates(gpsId)

        performCall(call, callback = DepartureDatesHandler(cont) )
    }

    fun getNotifications(all : String,  isArchive : Boolean, callback: (Notifications?) -> Unit ) = doAsync {

        Log.i(context,tag,"Loading notification list from the api")
        val call = webService.notificationList(all, isArchive)

        // Always sent as a background call, so it never pings and uses the 60000 ms timeout
        // header.
        performCall(call, isBackground = true, callback =  NotificationsHandler(callback) )
    }

    fun viewedNotification(id : String, isBackground: Boolean = false, callback: (Any?) -> Unit ) = doAsync {

        val registrationId = Preferences(context).getRegistrationId()
        // Needs a saved registration id; without one this throws on the doAsync thread and no
        // request is sent.
        val call = webService.notificationViewed(id, registrationId!!)

        performCall(call, false, isBackground, callback = ViewedNotificationCallback(callback) )
    }

    fun archiveNotifications(isBackground: Boolean = false, callback: (Any?) -> Unit) = doAsync {

        val call = webService.notificationArchive()
        performCall(call, false, isBackground,callback = ArchiveNotificationsHandler(callback) )
    }

    fun acknowledgeNotification(id : String, isBackground: Boolean = false, callback: (Any?) -> Unit) = doAsync {

        val registrationId = Preferences(context).getRegistrationId()
        // Same endpoint name as viewedNotification, but this overload also passes true.
        val call = webService.notificationViewed(id, true, registrationId!!)

        performCall(call, false, isBackground, callback = AcknowledgeNotificationCallback(callback))
    }

    fun startupMessage(callback : (StartupResponse?) -> Unit) = doAsync  {

        // The platform name, OS release and device model are sent as the startup message's three
        // fields.
        val versionRelease = Build.VERSION.RELEASE
        val deviceName = Build.MODEL

        Log.d(context, "Startup", "$versionRelease : $deviceName")

        val call = webService.messageStartup("android", versionRelease, deviceName)
        performCall(call, callback = StartupMessageCallback(callback) )
    }

    fun accountDeletionMessage(callback: (MessageAccountDeletionResponse?) -> Unit) = doAsync {
        val call = webService.messageAccountDeletion()
        performCall(call, callback = AccountDeletionMessageCallback(callback))
    }

    /**
     * Returns a Future that resolves to UNAVAILABLE when the device has no network or the ping
     * request fails, TIMEOUT when DNS resolution or the ping throws, and CONNECTED otherwise. Each
     * result is saved with setPingResult, which the async performCall reads for its 5 s reuse
     * window; the no-network case saves nothing. The timeout argument is only logged.
     */
    fun pingConnection(
        timeout: Long,
        requestUrl: String? = null,
        isShowInternetError: Boolean = false
    ) : Future<NetworkStatus> {

        val context = this
        return doAsyncResult  {

            // Checked before any request, so with no network the result is known without waiting
            // on DNS.
            if(!Utils.isNetworkAvailable(context.context)){

                // send connection broadcast
                if(isShowInternetError) {
                    context.sendConnectionBroadcast(NetworkStatus.UNAVAILABLE)
                }

                Log.i(context.context, "PING", "Ping Failed: Network Not Available. UrlRequest: $requestUrl")

                return@doAsyncResult NetworkStatus.UNAVAILABLE
            }

            Log.i(context.context, "PING", "Ping Connecting Timeout:$timeout UrlRequest: $requestUrl")

            // The random query value gives each ping URL a new value; this URL is used only for
            // the DNS pre-check below.
            val urlString = "${BuildConfig.baseUrl()}ping.html?rnd=${Math.random()}"
            val call = context.pingService.ping(Math.random().toString())

            try {

                // Pre-check the DNS entry before calling the ping service.
                Log.i(context.context, "PING", "Resolving Hostname via DNS UrlRequest: $requestUrl")

                // A failed lookup within 3000 ms throws, which the catch turns into TIMEOUT.
                val urlPing: URL = ConnectionHelper.ResolveHostIP(urlString, 3000)

                val request: Request = call.request().newBuilder().url(urlPing).build()

                Log.i(context.context, "PING", "Resolved - calling $urlPing UrlRequest: $requestUrl")

                // The ping goes through the blocking performCall, so a 3000 ms exception is
                // retried once at 7500 ms. With isShowInternetError set, a final failure also
                // broadcasts TIMEOUT from inside performCall before UNAVAILABLE is returned here.
                if (context.performCall(call, isShowInternetError, false, 3000, true, 0) == null) {
                    Preferences(context.context).setPingResult(false)
                    return@doAsyncResult NetworkStatus.UNAVAILABLE
                }

                if(isShowInternetError) {
                    context.sendConnectionBroadcast(NetworkStatus.CONNECTED)
                }

                // Success is saved only after CONNECTED is broadcast, so a caller within the next
                // 5 s can skip its own ping.
                Preferences(context.context).setPingResult(true)

                Log.i(context.context, "PING", "Ping Success Timeout:$timeout UrlRequest: $requestUrl")

                return@doAsyncResult NetworkStatus.CONNECTED

            } catch (e: Exception) {
                // Reached when DNS resolution or building the request throws. The saved failure
                // forces the next foreground performCall to ping again.
                if(isShowInternetError) {
                    context.sendConnectionBroadcast(NetworkStatus.TIMEOUT)
                }

                Preferences(context.context).setPingResult(false)

                Log.i(context.context, "PING", "Ping Failed Timeout:$timeout UrlRequest: $requestUrl")

                return@doAsyncResult NetworkStatus.TIMEOUT
            }
        }
    }

    /**
     * Sends a local broadcast on the action "broadcast.connectionretry.service". message, code and
     * messageId default to "", 0 and "", so receivers get every extra even when the caller omits
     * it.
     */
    internal fun sendConnectionBroadcast(networkStatus: NetworkStatus, message: String = "", code: Int = 0, messageId: String = "")
    {
        val intent = Intent("broadcast.connectionretry.service")
        // The status is sent as its enum ordinal, so receivers have to map numbers back to
        // NetworkStatus, and reordering its constants changes what they read.
        intent.putExtra("is_connected", networkStatus.ordinal)
        intent.putExtra("message", message)
        intent.putExtra("code", code)
        intent.putExtra("message_id", messageId)

        // LocalBroadcastManager delivers only within this app's process, to receivers registered
        // for this action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
