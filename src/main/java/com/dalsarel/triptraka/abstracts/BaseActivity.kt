/*
 * Base screen that builds the shared layout, toolbar, loading overlays and dialogs, and reacts to
 * network and server-error broadcasts. onCreate sets the main layout and then runs iniData,
 * iniViews and setUI in that order; each step is wrapped so that an exception is only logged.
 * Subclasses supply layouts and flags through overridable hooks, and setupToolbar reads those
 * flags. onResume registers three local broadcast receivers and onPause removes them again.
 * connectionRetryBroadcastReceiver turns a NetworkStatus ordinal and an error code into overlay
 * changes and alerts, with isMainLoadShown recording whether the main overlay must come back after
 * a connecting phase.
 */
package com.dalsarel.triptraka.abstracts

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.BrNavHelper
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.NetworkStatus
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.models.NotificationItem
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.services.BrLoginService
import com.dalsarel.triptraka.services.ConnectivityReceiver
import com.dalsarel.triptraka.services.LoginStatus
import com.dalsarel.triptraka.widgets.CustomDialog
import com.dalsarel.triptraka.widgets.CustomDialogUpload
import com.dalsarel.triptraka.workers.FeedbackWorker
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.concurrent.Future

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult

/**
 * Abstract base for activities. It is the click listener for toolbar buttons and for dialogs made
 * by showAlertQuestion and showUploadFailed, but its own onClick is empty, so subclasses override
 * it to handle those clicks.
 */
@SuppressLint("Registered")
abstract class BaseActivity : AppCompatActivity(), View.OnClickListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    @get:JvmName("preferences") lateinit var preferences: BrPreferences
    @get:JvmName("brNavHelper") lateinit var brNavHelper: BrNavHelper
    /**
     * Looked up in iniViews, and setupToolbar dereferences it with !!, so every main layout needs
     * R.id.toolbar_app.
     */
    var toolbar: Toolbar? = null
    /**
     * setNotificationCount reads this whenever hasToolbar is true, so it has to be assigned before
     * that call.
     */
    lateinit var txtNotificationCount: TextView
    @JvmField var pageTitle: String? = null
    lateinit var vgNotification: ViewGroup
    /**
     * These three are assigned only in setupToolbar and only when hasButtonAction is true; reading
     * them otherwise throws.
     */
    lateinit var btnToolbarAction: Button
    lateinit var btnToolbarCancelAction: Button
    @get:JvmName("btnToolbarImageButton") lateinit var btnToolbarImageButton: ImageButton
    /**
     * setupToolbar reads these flags once, so they must be set before setUI runs; changing them
     * afterwards does not update the toolbar.
     */
    @JvmField var hasButtonAction = false
    @JvmField var hasBack = false
    @JvmField var hasToolbar = true
    @JvmField var hasNotification = true
    /**
     * When true, iniViews caps the font scale and density through adjustFontScale.
     */
    var fontScaleAdjust = true
    lateinit var btnNotification: ImageButton
    /**
     * The -92 error handler dismisses this dialog and clears it before acting on an invalid token.
     */
    var notificationDialog: CustomDialog? = null
    var notificationDialogShowed = false
    /**
     * onPause dismisses this snackbar and sets it to null.
     */
    var snackBar: Snackbar? = null
    lateinit var firebaseAnalytics: FirebaseAnalytics
    @get:JvmName("mainApplication") lateinit var mainApplication: MainApplication
    /**
     * An empty value makes recordScreen skip the analytics call.
     */
    @JvmField var analyticsScreenName = ""
    /**
     * Written from a background coroutine in loadStartupMessage.
     */
    var startupMessage: StartupResponse? = null
    var isCheckstartup = true
    @get:JvmName("brApiHelper") lateinit var brApiHelper: BrApiHelper
    /**
     * A non-null value means an account-disabled or invalid-token alert is open;
     * showAlertAccountDisabled and the -92 branch both return early while it is set.
     */
    var dialogAccountDisabled: CustomDialog? = null
    /**
     * A non-null value means the network error alert is open, and the receiver does not stack
     * further timeout or unavailable alerts on it.
     */
    var dialogNoNetwork: CustomDialog? = null

    private var connectivityReceiver: ConnectivityReceiver? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Records whether the main loading overlay was visible when a CONNECTING broadcast hid it, so
     * that CONNECTED can show it again.
     */
    private var isMainLoadShown = false

    /**
     * Overlay shown by showLoadingMain, with an optional status text.
     */
    private var vgParentLoading: ViewGroup? = null
    private lateinit var txtLoadingStatus: TextView

    /**
     * Overlay shown by showConnectingNetwork while the connection is being checked.
     */
    private var vgParentCheckLoading: ViewGroup? = null
    private lateinit var txtParentLoading: TextView

    fun getPreferences() = preferences
    fun getBrNavHelper() = brNavHelper
    fun getBrApiHelper() = brApiHelper
    fun getMainApplication() = mainApplication
    fun getBtnToolbarImageButton() = btnToolbarImageButton
    fun setPageTitle(pageTitle: String?) { this.pageTitle = pageTitle }
    fun setHasButtonAction(hasButtonAction: Boolean) { this.hasButtonAction = hasButtonAction }
    fun setHasBack(hasBack: Boolean) { this.hasBack = hasBack }
    fun setHasToolbar(hasToolbar: Boolean) { this.hasToolbar = hasToolbar }
    fun setHasNotification(hasNotification: Boolean) { this.hasNotification = hasNotification }
    fun setAnalyticsScreenName(analyticsScreenName: String) { this.analyticsScreenName = analyticsScreenName }

    /**
     * CONNECTION_RETRY is the action sent by sendConnectionBroadcast and received by
     * connectionRetryBroadcastReceiver.
     */
    companion object {
        var LOG_TAG = "TRIPTRAKA_LOG"
        const val CONNECTION_RETRY = "broadcast.connectionretry.service"
    }

    /**
     * The order matters: views can only be found after setContentView, and setupToolbar in setUI
     * needs the toolbar found in iniViews. Because each step only logs its failure, a later step
     * can still run with lateinit fields left unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mainLayoutResource())
        setOrientation()
        try {
            iniData()
        } catch (e: Exception) {
            Log.i(this, "AddPhotoIniData", e.localizedMessage)
        }
        try {
            iniViews()
        } catch (e: Exception) {
            Log.i(this, "AddPhotoIniViews", e.localizedMessage)
        }
        try {

            setUI()
        } catch (e: Exception) {

            Log.i(this, "AddPhotoIniSetUI", e.localizedMessage)
        }
    }

    /**
     * Defaults to portrait; override to allow other orientations.
     */
    open fun setOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Creates the helpers that later methods use and records this activity as the application's
     * current one; onResume records it again.
     */
    open fun iniData() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mainApplication = application as MainApplication
        preferences = BrPreferences(this)
        brApiHelper = BrApiHelper(this)
        brNavHelper = BrNavHelper(this)
        mainApplication.currentActivity = this
    }

    /**
     * A contentLayoutResource of -1 means nothing is inflated. Any other layout is inflated with
     * coordinatorLayout as its parent, so it is attached there. The method ends by starting the
     * home-features check.
     */
    open fun iniViews() {
        if (fontScaleAdjust) {
            adjustFontScale(resources.configuration)
        }
        coordinatorLayout = findViewById(R.id.coordinator)
        toolbar = findViewById(R.id.toolbar_app)

        vgParentLoading = findViewById(R.id.layout_act_loading)
        txtLoadingStatus = findViewById(R.id.txt_progress_main)
        vgParentCheckLoading = findViewById(R.id.layout_act_connection)
        txtParentLoading = findViewById(R.id.txt_progress_main_connection)

        val viewStub: ViewStub? = findViewById(R.id.view_content)

        if (contentLayoutResource() != -1)
            LayoutInflater.from(this).inflate(contentLayoutResource(), coordinatorLayout)

        Log.i(this, LOG_TAG, String.format("Start %1\$s", pageTitle))

        loadHomeFeatures()
    }

    open fun setUI() {
        setupToolbar()
    }


    /**
     * Installs the toolbar as the action bar and shows pageTitle in the custom view. When the
     * layout has no toolbar, the !! throws and onCreate's try only logs it. Only btnToolbarAction
     * is made visible; clicks on it and on the image button go to onClick.
     */
    @SuppressLint("InflateParams")
    open fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbar!!.visibility = if (hasToolbar) View.VISIBLE else View.GONE
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(hasBack)
            setHomeAsUpIndicator(R.mipmap.ic_back)
            setCustomView(R.layout.view_toolbar_custom)
            setDisplayShowCustomEnabled(true)
            customView.findViewById<TextView>(R.id.txt_title).text = pageTitle
            if (hasButtonAction) {
                btnToolbarAction = customView.findViewById(R.id.btn_toolbar_action)
                btnToolbarCancelAction = customView.findViewById(R.id.btn_toolbar_action_cancel)
                btnToolbarImageButton = customView.findViewById(R.id.btn_toolbar_action_image)
                btnToolbarAction.visibility = View.VISIBLE
                btnToolbarImageButton.setOnClickListener(this@BaseActivity)
                btnToolbarAction.setOnClickListener(this@BaseActivity)
            }

        }
    }

    /**
     * Uses a non-null message in place of the default text, which is built from the application
     * name. The first listener only dismisses the dialog; the second also resends the verification
     * email.
     */
    fun showEmailNotVerified(message: String? = null) {
        val msgVerify = getString(
            R.string.dialog_validation_emailverified_substitution,
            MainApplication.getInstance()!!.applicationName
        )
        var alertMessage = msgVerify
        if (message != null) {
            alertMessage = message
        }

        val title = getString(R.string.dialog_validation_emailverified_title)
        val dialog = showAlertQuestion(title, alertMessage, "")
        dialog.setConfirmationText(getString(R.string.button_cancel))
        dialog.setCancelText(getString(R.string.button_resend))
        dialog.setOnClickListener(
            View.OnClickListener {
                dialog.dismiss()
            },
            View.OnClickListener {
                dialog.dismiss()
                resendEmailVerification()
            })

    }

    /**
     * The overlay is hidden whatever the outcome. The "sent" alert appears only when the callback
     * receives a non-null result, and both UI steps are posted to the main thread.
     */
    fun resendEmailVerification() {
        showLoadingMain(true)
        doAsync {
            brApiHelper.resendVerification {
                runOnUiThread {
                    showLoadingMain(false)
                }
                if (it != null) {
                    runOnUiThread {
                        val title = getString(R.string.dialog_verficationsent_title)
                        val message = getString(R.string.dialog_verficationsent_message)
                        showAlert(title, message)
                    }
                }
            }
        }
    }

    /**
     * Non-cancelable alert with the cancel button hidden. It is returned so that callers can
     * attach their own listeners, as most callers here do.
     */
    fun showAlert(title: String, message: String, centred: Boolean = true): CustomDialog {
        Log.i(this, LOG_TAG, java.lang.String.format("Show Alert: %1\$s\n", message))
        val dialogAlert = CustomDialog(this)
        dialogAlert.setCancelable(false)
        dialogAlert.show()
        dialogAlert.setData(title, message, "", centred)
        dialogAlert.hideCancel()
        return dialogAlert
    }

    /**
     * Registers this activity as the first click listener, so without a later setOnClickListener
     * the clicks reach onClick.
     */
    fun showAlertQuestion(
        title: String,
        message: String,
        param: String,
        centred: Boolean = true
    ): CustomDialog {
        val dialog = CustomDialog(this)
        dialog.show()
        dialog.setCancelable(false)
        dialog.setOnClickListener(this, null)
        dialog.setData(title, message, param, centred)

        return dialog
    }

    /**
     * Same pattern as showAlertQuestion, using the upload-failure dialog.
     */
    fun showUploadFailed(title: String, message: String, param: String): CustomDialogUpload {
        val customFailed = CustomDialogUpload(this)
        customFailed.show()
        customFailed.setCancelable(false)
        customFailed.setOnClickListener(this, null)
        customFailed.setData(title, message, param)
        return customFailed
    }

    override fun onClick(v: View) {
    }

    /**
     * The status text is shown only when it is non-empty, so the default "" hides it. Throws when
     * the layout lacks R.id.layout_act_loading.
     */
    fun showLoadingMain(isShow: Boolean, text: String = "") {
        vgParentLoading!!.visibility = if (isShow) View.VISIBLE else View.GONE
        txtLoadingStatus.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        txtLoadingStatus.text = text
    }

    /**
     * Same rules as showLoadingMain, applied to the connection-check overlay.
     */
    fun showConnectingNetwork(isShow: Boolean, text: String = "") {
        vgParentCheckLoading!!.visibility = if (isShow) View.VISIBLE else View.GONE
        txtParentLoading.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        txtParentLoading.text = text
    }

    /**
     * Runs in the background and shows the connecting overlay. It then blocks on the ping future,
     * so get() on the returned Future waits for the whole ping. The result is true only for
     * NetworkStatus.CONNECTED. With isBroadcastResult false, the main overlay is also hidden when
     * isCloseLoading is true or the ping did not connect, and isMainLoadShown is reset.
     */
    @SuppressLint("LongLogTag")
    fun isPingConnected(
        isBroadcastResult: Boolean = true,
        isShowInternetError: Boolean = true,
        isCloseLoading: Boolean = true
    ): Future<Boolean> = doAsyncResult {
        runOnUiThread {
            showConnectingNetwork(true)
        }
        val status = ApiHelper(this@BaseActivity).pingConnection(
            3000,
            null,
            isShowInternetError
        ).get()

        Log.d(this@BaseActivity, "Networkstatus", status.toString())
        runOnUiThread {
            if (!isBroadcastResult) {
                if (isCloseLoading || NetworkStatus.CONNECTED != status) {
                    showLoadingMain(false)
                }
                showConnectingNetwork(false)
                isMainLoadShown = false
            } else {
                showConnectingNetwork(false)
            }

        }
        status == NetworkStatus.CONNECTED

    }

    /**
     * A count of 0 hides the badge; for example, 5 shows "5". Nothing happens when hasToolbar is
     * false.
     */
    open fun setNotificationCount() {
        if (hasToolbar) {
            val notificationCount = MainApplication.getInstance()!!.notificationCount
            if (notificationCount != 0) {
                txtNotificationCount.text =
                    notificationCount.toString()
                txtNotificationCount.visibility = View.VISIBLE
            } else {
                txtNotificationCount.visibility = View.GONE
            }
        }
    }

    /**
     * -1 is the sentinel for "no content layout" checked in iniViews.
     */
    open fun contentLayoutResource(): Int {
        return -1
    }


    open fun mainLayoutResource(): Int {
        return R.layout.activity_main
    }

    /**
     * The home (up) arrow acts like the back button, and super still handles the item afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Log.i(this, LOG_TAG, String.format("Close %1\$s", pageTitle))
    }


    /**
     * Hook with no behaviour here; subclasses override it.
     */
    open fun loadNotification() {}

    /**
     * Registers the application's connectivity receiver, the trip receiver for
     * "broadcast.trip.service" and the connection-retry receiver. It also makes this activity the
     * connectivity listener and logs the screen to analytics.
     */
    override fun onResume() {
        super.onResume()
        recordScreen()
        Log.i(this, LOG_TAG, "Page Resume")
        mainApplication.currentActivity = this
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mainApplication.connectivityReceiver, mainApplication.networkFilter)
        mainApplication.setConnectivityListener(this)
        val filter = IntentFilter().apply {
            addAction("broadcast.trip.service")
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(getMyLocalBroadcastReceiver(), filter)

        val filterError = IntentFilter().apply {
            addAction(CONNECTION_RETRY)
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(connectionRetryBroadcastReceiver, filterError)

    }

    /**
     * Undoes every registration made in onResume. It also starts the data manager's scheduled
     * service and dismisses any snackbar.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(connectionRetryBroadcastReceiver)

        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mainApplication.connectivityReceiver)
        mainApplication.setConnectivityListener(null)

        BrDataManager().startScheduleService(this)
        if (snackBar != null) {
            snackBar!!.dismiss()
            snackBar = null
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getMyLocalBroadcastReceiver())
    }

    /**
     * Callback will be triggered when there is change in
     * network connection
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        Log.i(this, LOG_TAG, "Network Connection Change")
        // Stores the new state on the application and then asks the data manager to check its sync
        // task.
        mainApplication.isConnected = isConnected
        BrDataManager().checkSyncTask()
    }

    /**
     * Hook with no behaviour here.
     */
    open fun checkNotificationAlert(list: List<NotificationItem>) {
    }

    /**
     * Handles the "type" extra: 1 shows the active-trip-changed alert and goes to the main page on
     * OK, and 2 shows the no-trips alert and goes to the account-created page. Any other value,
     * including the default 0 when the extra is missing, is ignored.
     */
    private val myLocalBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val type = intent.getIntExtra("type", 0)
            Log.d(this@BaseActivity, "BroadcastTripRemoved", "Received broadcast for removal of trip " + type)
            when (type) {
                1 -> {
                    val message = getString(R.string.dialog_message_tripactivechange)
                    val alert = showAlert("", message)
                    alert.setOnClickListener(
                        View.OnClickListener {
                            brNavHelper.gotoMainPage()
                            alert.dismiss()
                        },
                        null)
                }
                2 -> {
                    val message = getString(R.string.dialog_message_tripsempty)
                    val alert = showAlert("", message)
                    alert.setOnClickListener(
                        View.OnClickListener {
                            alert.dismiss()
                            brNavHelper.gotoAccountCreated()
                        },
                        null)
                }

            }
        }
    }

    fun recordScreen() {
        if (analyticsScreenName.isNotEmpty()) {
            firebaseAnalytics.setCurrentScreen(
                this, analyticsScreenName,
                null
            )
        }
    }

    /**
     * Subclasses may supply another receiver, but it must return the same instance on every call,
     * because onPause unregisters whatever this returns.
     */
    open fun getMyLocalBroadcastReceiver(): BroadcastReceiver {
        return myLocalBroadcastReceiver;
    }

    /**
     * Runs on GlobalScope, so the field is written off the main thread. handleStartupMessage is
     * called with no argument, so it reads the stored response from the repository rather than the
     * fetched value.
     */
    open fun loadStartupMessage(forceLoad: Boolean) {
        GlobalScope.launch {
            startupMessage = BrDataManager().startupMessage(forceLoad)
            if (startupMessage != null) {
                runOnUiThread {
                    handleStartupMessage()
                }
            }
        }

    }


    /**
     * Uses the given response, falling back to the stored one. It acts only when the response's
     * logout flag is set and the login service reports LoggedIn; it then shows the title and
     * message, and OK logs the user out.
     */
    open fun handleStartupMessage(
        startupResponse: StartupResponse? = null,
        isAddingBooking: Boolean = false,
        fromAPI: Boolean = false
    ) {
        val dbRepository = BrAccountRepository(this)
        val startupMessage = if (startupResponse != null) {
            startupResponse
        } else {
            dbRepository.getStartupResponse()
        }

        Log.d(this, "Startup", startupMessage.toString())

        if (startupMessage != null) {
            if (startupMessage.logout) {
                var loginStatus = BrLoginService(this).isLoggedIn()

                if (loginStatus == LoginStatus.LoggedIn) {
                    val title: String = startupMessage.title ?: ""
                    val message = startupMessage.message ?: ""
                    val alert = showAlert(title, message)
                    alert.show()
                    alert.setOnClickListener(
                        View.OnClickListener {
                            brNavHelper.logout(this, false, false, true)
                            alert.dismiss()
                        },
                        null
                    )
                }
            }
        }

    }


    /**
     * Hook called for error code -40 with the broadcast's message id and message.
     */
    open fun loadStartupMessage(id: String, message: String) {
    }

    /**
     * Reads the stored API version on the calling thread and compares it in a coroutine. With
     * nothing stored, features are fetched without forcing. When the fetched version differs, the
     * fetch is forced. When the versions match, a forced fetch happens only if the last check is
     * null, empty or more than 60 seconds old (61 refreshes, 60 does not). A null fetched version
     * with a stored one does nothing.
     */
    fun loadHomeFeatures() {
        val apiVersion = Preferences(this).apiVersion
        GlobalScope.launch {
            val apiVersionNew = BrDataManager().aboutApiVersion()
            Log.i(this@BaseActivity, "ApiVersion", "Checking api version.")
            if (apiVersion == null) {
                Log.i(this@BaseActivity, "ApiVersion", "Storing the api version locally " + apiVersionNew)
                BrDataManager().featureContent()
            } else if (apiVersionNew != null) {
                if (apiVersion != apiVersionNew) {
                    Log.i(this@BaseActivity, "ApiVersion", "Api version was changed to " + apiVersionNew)
                    BrDataManager().featureContent(true)
                } else {
                    Log.i(this@BaseActivity, "ApiVersion", "Api version is still updated " + apiVersionNew)
                    val lastUpdate = Preferences(this@BaseActivity).lastCheckHomeFeatures
                    var isUpdate = false


                    if (lastUpdate != null && lastUpdate.isNotEmpty()) {
                        val diff = Utils.getDateDifferenceSeconds(lastUpdate)!!
                        if (diff.toInt() > 60) {
                            isUpdate = true
                        }
                    } else {
                        isUpdate = true
                    }
                    if (isUpdate) {
                        Log.i(
                            this@BaseActivity,
                            "HomeFeatures",
                            "Home features needs update $lastUpdate"
                        )
                        BrDataManager().featureContent(true)
                    }
                }
            }

        }
    }

    /**
     * Works only while a token exists. It keeps the current token as the old token and queues
     * FeedbackWorker with the message and the active trip id ("" if none). The worker needs a
     * connected network and a battery that is not low, and REPLACE makes it supersede any pending
     * "worker_feedback" job. The user is then logged out.
     */
    private fun actionInvalidToken(message: String): Future<Unit> =
        doAsync {
            if (preferences.getToken() != null) {
                Log.i(this@BaseActivity, "BearerToken", "Token present")
                if (preferences.getToken()!!.accessToken != null) {
                    Log.i(this@BaseActivity, "AccessToken", "Access token present")
                }
                val tripActiveId = preferences.getTripActiveId() ?: ""
                preferences.setOldToken(preferences.getToken())
                val data = Data.Builder()
                    .putString("message", message)
                    .putString("tripId", tripActiveId)
                    .build()
                val workConstraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true).build()
                val workerRequest = OneTimeWorkRequest.Builder(FeedbackWorker::class.java)
                    .setConstraints(workConstraints)
                    .setInputData(data)
                    .build()
                WorkManager.getInstance(this@BaseActivity).enqueueUniqueWork(
                    "worker_feedback",
                    ExistingWorkPolicy.REPLACE,
                    workerRequest
                )
                brNavHelper.logout(this@BaseActivity)
            }
        }


    /**
     * The dialog stays in dialogNoNetwork until OK clears it, which lets the receiver show the
     * alert again later.
     */
    open fun showAlertNetworkError() {
        val title = getString(R.string.no_internet_connection)
        val message = getString(R.string.dialog_error_network_message)
        dialogNoNetwork = showAlert(title, message)
        dialogNoNetwork!!.setOnClickListener(
            View.OnClickListener {
                dialogNoNetwork!!.dismiss()
                dialogNoNetwork = null
            },
            null)
    }

    /**
     * Returns at once while a dialog is already held in dialogAccountDisabled. The support email
     * address is taken from the stored profile only when a token exists and is otherwise "".
     * Either button dismisses the dialog and clears the field, and the confirmation button first
     * opens support.
     */
    open fun showAlertAccountDisabled(apiMessage: String) {
        if (dialogAccountDisabled != null) {
            return
        }
        var email = ""
        if (preferences.getToken() != null) {
            val dbRepository = AccountRepository(this)
            val profile = dbRepository.getAccountProfile()
            if (profile?.email != null) {
                email = profile.email!!
            }
        }

        val title = getString(R.string.dialog_accountdisabled_title)
        val message = getString(R.string.dialog_accountdisabled_message)
        dialogAccountDisabled = showAlertQuestion(title, message, "")
        dialogAccountDisabled!!.setConfirmationText(getString(R.string.button_gethelp))
        dialogAccountDisabled!!.setOnClickListener(
            View.OnClickListener {
                sendEmailSupport(email)
                dialogAccountDisabled!!.dismiss()
                dialogAccountDisabled = null
            },
            {
                dialogAccountDisabled!!.dismiss()
                dialogAccountDisabled = null
            })

    }

    /**
     * The placeholder string is formatted with the email before the support screen is opened.
     */
    open fun sendEmailSupport(email: String, hasLog: Boolean = true) {
        var message = getString(R.string.placeholder_accountdisabled_support)
        message = String.format(message, email)
        brNavHelper.gotoAppSupport(message)
    }

    /**
     * The "is_connected" extra carries a NetworkStatus ordinal. A missing extra reads as 0 and is
     * handled as whichever status has ordinal 0.
     */
    private val connectionRetryBroadcastReceiver = object : BroadcastReceiver() {

        @SuppressLint("Range")
        override fun onReceive(context: Context, intent: Intent) {
            // Checks whether the broadcast message is for a message received
            var isConnected = intent.getIntExtra("is_connected", 0)
            Log.d(
                this@BaseActivity,
                LOG_TAG,
                "Received connection broadcast " + isConnected + " ErrorCode " + NetworkStatus.ERROR_RESPONSE.ordinal
            )
            // The main overlay comes back only if a CONNECTING broadcast hid it.
            if (isConnected == NetworkStatus.CONNECTED.ordinal) {
                showConnectingNetwork(false)
                if (isMainLoadShown) {
                    showLoadingMain(true)
                    isMainLoadShown = false
                }
            } else if (isConnected == NetworkStatus.CONNECTING.ordinal) {
                // Remembers whether the main overlay was visible before swapping it for the
                // connecting overlay.
                isMainLoadShown = vgParentLoading!!.visibility == View.VISIBLE
                showLoadingMain(false)
                showConnectingNetwork(true, getString(R.string.placeholder_checkingconnection))
            } else if (isConnected == NetworkStatus.TIMEOUT.ordinal || isConnected == NetworkStatus.UNAVAILABLE.ordinal) {
                // A timeout or unavailable status while the network alert is open changes nothing.
                if (dialogNoNetwork != null) {
                    return
                }
                showLoadingMain(false)
                showConnectingNetwork(false)
                isMainLoadShown = false

                showAlertNetworkError()
            } else if (isConnected == NetworkStatus.ERROR_RESPONSE.ordinal) {
                // Error broadcasts carry "message", "message_id" and "code"; missing values read
                // as "" and 0.
                val message = intent.getStringExtra("message") ?: ""
                val messageId = intent.getStringExtra("message_id") ?: ""
                val errorCode = intent.getIntExtra("code", 0)
                showConnectingNetwork(false)
                Log.d(
                    this@BaseActivity,
                    LOG_TAG,
                    "Broadcast error message: " + message + " - code: " + errorCode + " - messageId: " + messageId + " hasToken "
                        + (preferences.getToken() != null)
                )

                // Code 0 is the default for a missing "code" extra, so such broadcasts only hide
                // the connecting overlay. sendConnectionBroadcast never sets "code", so an
                // ERROR_RESPONSE sent through it stops here.
                if (errorCode == 0) {
                    return
                }
                // Codes -32 and -20 leave the main overlay as it is; every other non-zero code
                // hides it.
                if (errorCode != -32 && errorCode != -20) {
                    showLoadingMain(false)
                    isMainLoadShown = false
                }

                // Codes -2, -32, 10, -91, 1 and 2 need no further action. Unlisted codes show the
                // message in a plain alert.
                when (errorCode) {
                    -2, -32, 10 -> {
                    }
                    -40 -> {
                        loadStartupMessage(messageId, message)
                    }
                    -21 -> {
                        // The alert appears only when the message contains this exact phrase.
                        if (message.contains("Account has been disabled")) {
                            showAlertAccountDisabled(message)
                        }
                    }
                    -92 -> {
                        // Skipped while an account dialog is open or when no token is stored.
                        if (dialogAccountDisabled != null) {
                            return
                        }

                        if (preferences.getToken() == null) {
                            return
                        }
                        val info = AccountRepository(this@BaseActivity).getAccountStatus()
                        var alertMessage = message
                        // With debugging allowed on the account, the code is appended; for
                        // example, message "X" becomes "X -92".
                        if (info != null && info.canDebug == true) {
                            alertMessage += " $errorCode"
                        }
                        Log.i(
                            this@BaseActivity,
                            "InvalidToken",
                            "Received -92 error code. Showing the alert with message $alertMessage"
                        )

                        dialogAccountDisabled = showAlert("", alertMessage)
                        dialogAccountDisabled!!.setOnClickListener(
                            View.OnClickListener {
                                // On OK, the notification dialog is closed as well and the
                                // invalid-token handling runs with the message and the code.
                                dialogAccountDisabled!!.dismiss()
                                if (notificationDialog != null) {
                                    notificationDialog!!.dismiss()
                                    notificationDialog = null
                                }
                                actionInvalidToken(message + " $errorCode")
                            },
                            null)
                    }
                    -91 -> {
                    }
                    1, 2 -> {
                    }
                    -20 -> {
                        Log.d(this@BaseActivity, "ErrorResponse", "Invalid Request -20")
                    }
                    else -> showAlert("", message)
                }
            }
        }
    }


    /**
     * Sets only "is_connected", so the receiver sees an error code of 0 for every status sent this
     * way.
     */
    fun sendConnectionBroadcast(networkStatus: NetworkStatus) {
        // Received by connectionRetryBroadcastReceiver
        val intent = Intent(CONNECTION_RETRY)
        intent.putExtra("is_connected", networkStatus.ordinal)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
    }

    /**
     * Any touch hides the keyboard while a view has focus. Exceptions from normal dispatch are
     * logged, and the touch is reported as unhandled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (currentFocus != null) {
            Utils.hideKeyboard(this)
        }
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: Throwable) {
            Log.e(this, "DispatchTouch", "Error in dispatch touch event $e")
            false
        }
    }

    /**
     * Changes the passed configuration in place, capping fontScale at 1.3 and densityDpi at 440.
     * For example, fontScale 1.5 becomes 1.3 and densityDpi 480 becomes 440. scaledDensity is
     * recomputed as the capped fontScale times density, so with density 2.75 it is 3.575.
     */
    private fun adjustFontScale(configuration: Configuration) {
        Log.d(this, "FontScale", "Android Fontscale: " + configuration.fontScale + " " + configuration.densityDpi )

        val fontScale = configuration.fontScale
        val densityDpi = configuration.densityDpi

        configuration.fontScale = if (fontScale <= 1.3f) fontScale else 1.3f

        configuration.densityDpi = if (densityDpi > 440) 440 else densityDpi
        val metrics = resources.displayMetrics
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }

    /**
     * Only logs the new font scale; adjustFontScale is not reapplied here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(this, "FontScale", "Test:" + newConfig.fontScale)
    }
}
