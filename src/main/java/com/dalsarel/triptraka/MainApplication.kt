/*
 * Holds process-wide state that screens hand to each other: reload flags, page messages, the trip
 * list, pending deep-link and notification ids, the last location and the current activity,
 * reached through the static instance. onCreate requests the latest Maps renderer, registers a
 * connectivity broadcast receiver, initializes Firebase and fixes a per-day log file name. Most
 * fields can be set both through their setter and directly as @JvmField, and the setters do
 * nothing beyond the assignment. showInternetProblemAlert and BaseFragment read currentActivity,
 * so something must set it with setCurrentActivity before they run.
 */
package com.dalsarel.triptraka

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.work.Configuration
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.NetworkStatus
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.services.ConnectivityReceiver
import com.dalsarel.triptraka.widgets.CustomDialog
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.FirebaseApp
import java.text.SimpleDateFormat
import java.util.Date
import org.jetbrains.anko.runOnUiThread

/**
 * Acts as the Application, the WorkManager configuration source and the Maps SDK renderer callback
 * at once.
 */
@Suppress("NAME_SHADOWING")
class MainApplication : Application(), Configuration.Provider, OnMapsSdkInitializedCallback {

    /**
     * Read by showInternetProblemAlert and by BaseFragment.iniData; it stays whatever was last
     * set.
     */
    @JvmField var currentActivity: Activity? = null

    /**
     * These three stay null until set and can be read or cleared by any screen.
     */
    @JvmField var deepLinkUri: Uri? = null
    @JvmField var notifSurveyid: String? = null
    @JvmField var notifTripId: String? = null

    /**
     * The getter hands out this same list object, so a caller that mutates it changes what every
     * other reader sees.
     */
    private var tripArrayList: ArrayList<Trip>? = null

    @JvmField var isHomeNeedsReload: Boolean = false
    @JvmField var albumNeedsReload: Boolean = false
    @JvmField var isCloseCustomGallery: Boolean = false

    @JvmField var messageInMainPage: String = ""
    @JvmField var messageInAlbumPage: String = ""

    @JvmField var isAccountDeleted: Int = 0

    @JvmField var lastKnownLocation: LatLng? = null
    lateinit var connectivityReceiver: ConnectivityReceiver
    /**
     * isConnected and networkStatus are separate fields; setting one leaves the other unchanged.
     */
    @JvmField var isConnected: Boolean = true
    private var networkStatus: NetworkStatus = NetworkStatus.CONNECTED
    /**
     * Read once by iniNetworkBroadcast during onCreate, so replacing it afterwards does not change
     * the registered receiver.
     */
    @JvmField var networkFilter: IntentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    @JvmField var notificationCount: Int = 0
    @JvmField var pushNotificationId: String = ""

    @JvmField var logFileUrl: String = ""

    /**
     * Runs at construction, before onCreate, so the companion accessors return this object from
     * then on.
     */
    init {
        instance = this
    }

    /**
     * Only the minimum log level is changed, so WorkManager logs DEBUG and above and keeps its
     * other defaults.
     */
    override fun getWorkManagerConfiguration() =
        Configuration.Builder()
            .setMinimumLoggingLevel(Log.DEBUG)
            .build()

    override fun onCreate() {
        super.onCreate()
        // The renderer actually chosen arrives later in onMapsSdkInitialized, because this class
        // is passed as the callback.
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST, this)
        iniNetworkBroadcast()
        FirebaseApp.initializeApp(appContext())

        // Uses the default locale and runs once, so the name stays fixed for the life of the
        // process.
        val sdf = SimpleDateFormat("yyyyMMdd")
        val currentDate = sdf.format(Date())

        logFileUrl = "log_${currentDate}.file"
    }

    /**
     * Logs the renderer the SDK reports it chose.
     */
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> Log.d("GoogleMap", "The latest version of the renderer is used.")
            MapsInitializer.Renderer.LEGACY -> Log.d("GoogleMap", "The legacy version of the renderer is used.")
        }
    }

    fun getNetworkFilter(): IntentFilter {
        return networkFilter
    }

    fun setNetworkFilter(networkFilter: IntentFilter) {
        this@MainApplication.networkFilter = networkFilter
    }

    fun getTripArrayList(): ArrayList<Trip>? {
        return tripArrayList
    }

    fun setTripArrayList(tripArrayList: ArrayList<Trip>?) {
        this@MainApplication.tripArrayList = tripArrayList
    }

    fun isHomeNeedsReload(): Boolean {
        return isHomeNeedsReload
    }

    fun setHomeNeedsReload(homeNeedsReload: Boolean) {
        isHomeNeedsReload = homeNeedsReload
    }

    /**
     * The property shares the isHomeNeedsReload field with the is/set methods, and its JVM names
     * avoid clashing with their signatures, so all access paths stay in sync.
     */
    var homeNeedsReload: Boolean
        @JvmName("homeNeedsReload") get() = isHomeNeedsReload
        @JvmName("homeNeedsReload") set(homeNeedsReload) = setHomeNeedsReload(homeNeedsReload)

    fun isAlbumNeedsReload(): Boolean {
        return albumNeedsReload
    }

    fun setAlbumNeedsReload(albumNeedsReload: Boolean) {
        this.albumNeedsReload = albumNeedsReload
    }

    fun isCloseCustomGallery(): Boolean {
        return isCloseCustomGallery
    }

    fun setCloseCustomGallery(closeCustomGallery: Boolean) {
        isCloseCustomGallery = closeCustomGallery
    }

    var closeCustomGallery: Boolean
        @JvmName("closeCustomGallery") get() = isCloseCustomGallery
        @JvmName("closeCustomGallery") set(closeCustomGallery) = setCloseCustomGallery(closeCustomGallery)

    fun getMessageInMainPage(): String {
        return messageInMainPage
    }

    fun setMessageInMainPage(messageInMainPage: String) {
        this.messageInMainPage = messageInMainPage
    }

    fun getMessageInAlbumPage(): String {
        return messageInAlbumPage
    }

    fun setMessageInAlbumPage(messageInAlbumPage: String) {
        this.messageInAlbumPage = messageInAlbumPage
    }

    fun isAccountDeleted(): Int {
        return isAccountDeleted
    }

    fun setAccountDeleted(isAccountDeleted: Int) {
        this.isAccountDeleted = isAccountDeleted
    }

    fun getLastKnownLocation(): LatLng? {
        return lastKnownLocation
    }

    fun setLastKnownLocation(lastKnownLocation: LatLng?) {
        this.lastKnownLocation = lastKnownLocation
    }

    fun getCurrentActivity(): Activity? {
        return currentActivity
    }

    fun setCurrentActivity(currentActivity: Activity?) {
        this.currentActivity = currentActivity
    }

    fun isConnected(): Boolean {
        return isConnected
    }

    fun setConnected(connected: Boolean) {
        isConnected = connected
    }

    fun getNetworkStatus(): NetworkStatus {
        return networkStatus
    }

    fun setNetworkStatus(networkStatus: NetworkStatus) {
        this.networkStatus = networkStatus
    }

    fun getNotificationCount(): Int {
        return notificationCount
    }

    fun setNotificationCount(notificationCount: Int) {
        this.notificationCount = notificationCount
    }

    fun getPushNotificationId(): String {
        return pushNotificationId
    }

    fun setPushNotificationId(pushNotificationId: String) {
        this.pushNotificationId = pushNotificationId
    }

    fun getLogFileUrl(): String {
        return logFileUrl
    }

    fun setLogFileUrl(logFileUrl: String) {
        this.logFileUrl = logFileUrl
    }

    fun getDeepLinkUri(): Uri? {
        return deepLinkUri
    }

    fun setDeepLinkUri(deepLinkUri: Uri?) {
        this.deepLinkUri = deepLinkUri
    }

    fun getNotifSurveyid(): String? {
        return notifSurveyid
    }

    fun setNotifSurveyid(notifSurveyid: String?) {
        this.notifSurveyid = notifSurveyid
    }

    fun getNotifTripId(): String? {
        return notifTripId
    }

    fun setNotifTripId(notifTripId: String?) {
        this.notifTripId = notifTripId
    }

    /**
     * getInstance may return null. appContext dereferences the instance with !!, so calling it
     * while the instance is null throws NullPointerException.
     */
    companion object {
        @JvmField var instance: MainApplication? = null

        fun getInstance(): MainApplication? = instance

        fun appContext(): Context {
            return instance!!.applicationContext
        }
    }

    fun getApplicationName(): String {
        // labelRes is 0 when the label is not a string resource, and then the literal
        // nonLocalizedLabel is used instead.
        val stringId: Int = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else getString(stringId)
    }

    val applicationName: String
        @JvmName("applicationName") get() = getApplicationName()

    /**
     * An empty message is replaced by a default text. The work is passed to Anko's runOnUiThread,
     * so callers may be on a background thread.
     */
    fun showInternetProblemAlert(message: String = "", isActivityClose: Boolean = false) {
        var messageDialogInternetIssue = message

        if (messageDialogInternetIssue.isEmpty()) {
            messageDialogInternetIssue = "You are not connected to the internet or your connection is too slow to perform this action now."
        }

        runOnUiThread {

            // The activity is read again inside the block, when it actually runs. If it is not a
            // BrBaseActivity, the request is silently dropped.
            if (getCurrentActivity() is BrBaseActivity) {
                Log.d("SHOW", "POPUP")

                val brBaseActivity: BrBaseActivity = getCurrentActivity() as BrBaseActivity
                val alertDialog: CustomDialog = brBaseActivity.showAlert(
                    "Connection timeout",
                    messageDialogInternetIssue
                )

                // Only then is the dialog's click listener replaced, so that the click dismisses
                // the dialog and finishes the activity.
                if (isActivityClose) {
                    alertDialog.setOnClickListener(View.OnClickListener {
                        alertDialog.dismiss()
                        brBaseActivity.finish()
                    }, null)
                }
            }
        }
    }

    /**
     * The listener goes into a single static slot on ConnectivityReceiver, so a new call replaces
     * the previous listener and null clears it.
     */
    fun setConnectivityListener(listener: ConnectivityReceiver.ConnectivityReceiverListener?) {
        ConnectivityReceiver.connectivityReceiverListener = listener
    }

    /**
     * Assigns the lateinit receiver, so reading connectivityReceiver before onCreate throws. The
     * receiver is registered on the application and has no matching unregister here.
     */
    private fun iniNetworkBroadcast() {
        connectivityReceiver = ConnectivityReceiver()
        registerReceiver(connectivityReceiver, getNetworkFilter())
    }
}
