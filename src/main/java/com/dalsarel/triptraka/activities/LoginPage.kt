/*
 * Drives the landing and sign-in screen: a pager of six overview slides, a login form revealed on
 * demand, and sign-in by credentials or Facebook. Both sign-in paths end in loginResponse, which
 * on success stores the token and calls loadData. loadData downloads the user's data and trips in
 * a coroutine, then routes to the main page, to the account-created flow, or out through logout.
 * Background work runs in GlobalScope coroutines, and view changes are posted back with
 * runOnUiThread. The loading overlay from showLoadingMain is shared state: failure branches turn
 * it off, while the default success branches finish the activity instead.
 */
package com.dalsarel.triptraka.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseActivity
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.FragmentViewPagerAdapter
import com.dalsarel.triptraka.fragments.LandingFragment
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.DataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.interfaces.ProgressListener
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.Overview
import com.dalsarel.triptraka.models.TokenLogin
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.services.DataMigrationService
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.CustomDialog
import com.facebook.login.LoginResult
import com.rd.PageIndicatorView
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pub.devrel.easypermissions.EasyPermissions

/**
 * Also acts as its own page-change listener, but the shown code never registers it on viewPager,
 * so the indicator's onPageSelected call depends on registration made elsewhere.
 */
open class LoginPage :
    FbActivityBr(),
    ViewPager.OnPageChangeListener {

    /* Views */
    private lateinit var viewPager: ViewPager
    private lateinit var pageIndicatorView: PageIndicatorView
    private lateinit var vgLogin: ViewGroup
    private lateinit var vgForgot: ViewGroup
    private lateinit var scrollParent: NestedScrollView
    /**
     * Public, and read again by the support-email dialog so the typed address can be passed to
     * sendEmailSupport.
     */
    lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var txtInvalid: TextView
    private lateinit var txtForgot: TextView
    lateinit var btnLogin: BrButton

    /* Adapter */
    private lateinit var fragmentPagerAdapter: FragmentViewPagerAdapter
    private lateinit var fragments: ArrayList<Fragment>

    /* Variables */
    private var forgotUrl: String = ""
    /**
     * Holds the last Facebook token, from the Facebook callback or from the create-account result.
     * fbLogin always sends this field, so the account-exists retry reuses the same token.
     */
    private var fbAccessToken: String = ""
    /**
     * Set from the "is_synchronized" intent extra in iniData; iniViews reads it, so that branch
     * depends on iniData having run first.
     */
    private var isInitSynchronized: Boolean = false
    private var isLoggingIn: Boolean = false
    /**
     * False until the user first taps login or returns from account creation with an email; it
     * decides whether a login tap reveals the form or submits it.
     */
    private var isLoginShow: Boolean = false

    companion object {
        /**
         * Used both to launch account creation and to recognise its result in onActivityResult, so
         * the two uses must stay equal.
         */
        private const val REQUEST_CREATED_ACCOUNT: Int = 102
    }

    override fun iniViews() {
        super.iniViews()
        viewPager = findViewById(R.id.pager_landing)
        pageIndicatorView = findViewById(R.id.page_ind_view)
        // Login
        vgLogin = findViewById(R.id.layout_credentials)
        vgForgot = findViewById(R.id.layout_forgot_fb)
        scrollParent = findViewById(R.id.scroll_parent)
        etUsername = findViewById(R.id.et_email)
        etPassword = findViewById(R.id.et_password)
        txtInvalid = findViewById(R.id.txt_invalid)
        txtForgot = findViewById(R.id.txt_forgot)
        // Buttons
        val btnCreate: Button = findViewById(R.id.btn_create)
        btnLogin = findViewById(R.id.btn_login)

        // Set button label
        btnCreate.setText(R.string.login_button_createanaccount)

        // Setup listeners
        btnCreate.setOnClickListener(this)
        btnLogin.setOnClickListener(this)
        txtForgot.setOnClickListener(this)

        // Handle for init page
        if (isInitSynchronized && preferences.token != null) {
            showLoadingMain(true)
            loadData()
        }

        // Show notification request
        if (!preferences.notificationPermissionShowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asked only on Android 13 and later, where POST_NOTIFICATIONS is a runtime
            // permission.
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.permission_desc_notification),
                115,
                Manifest.permission.POST_NOTIFICATIONS
            )

            // Stored right after asking, so later openings skip the request whatever the user
            // answered.
            preferences.notificationPermissionShowed = true
        }
    }

    override fun iniData() {
        super.iniData()

        // Analytics data
        setAnalyticsScreenName("Login")

        // Set page data
        setPageTitle(getString(R.string.login_button_login))
        setHasToolbar(false)
        setHasNotification(false)

        // Init params
        isInitSynchronized = intent.getBooleanExtra("is_synchronized", false)

        /* Generate fragments */
        fragments = ArrayList<Fragment>()
        // The first slide is a banner with an empty label; the five slides after it carry text.
        val bannerOverview = Overview(
            R.drawable.img_banner1, ""
        )
        fragments.add(LandingFragment.newInstance(bannerOverview, true))

        val overview1 = Overview(
            R.drawable.overview_1,
            getString(R.string.login_slider1_label)
        )
        fragments.add(LandingFragment.newInstance(overview1, false))

        val overview2 = Overview(
            R.drawable.overview_2,
            getString(R.string.login_slider2_label)
        )
        fragments.add(LandingFragment.newInstance(overview2, false))

        val overview3 = Overview(
            R.drawable.overview_3,
            getString(R.string.login_slider3_label)
        )
        fragments.add(LandingFragment.newInstance(overview3, true))

        val overview4 = Overview(
            R.drawable.overview_4,
            getString(R.string.login_slider4_label)
        )
        fragments.add(LandingFragment.newInstance(overview4, false))

        val overview5 = Overview(
            R.drawable.overview_5,
            getString(R.string.login_slider5_label)
        )
        fragments.add(LandingFragment.newInstance(overview5, false))

        /* Generate adapter */
        fragmentPagerAdapter = FragmentViewPagerAdapter(supportFragmentManager, fragments)
    }

    override fun setUI() {
        super.setUI()

        // Setup view pager
        viewPager.adapter = fragmentPagerAdapter
        // Six slides here, so the indicator shows six dots.
        pageIndicatorView.count = fragments.size

        // Show / hide login
        showLogin(isLoginShow)
    }

    /**
     * Show / hide login
     *
     * @param isShow
     */
    private fun showLogin(isShow: Boolean) {
        val visibility = if (isShow) View.VISIBLE else View.GONE
        vgLogin.visibility = visibility
        vgForgot.visibility = visibility

        // Posted so the scroll runs after the visibility change is laid out and the new height is
        // known. Focus moves to the email field whether the form was shown or hidden.
        scrollParent.post {
            scrollParent.fullScroll(View.FOCUS_DOWN)
            etUsername.requestFocus()
        }
    }

    /**
     * Validate form
     */
    private fun tryLogin() {
        Utils.hideKeyboard(this)

        // INVISIBLE rather than GONE keeps the error line's space, so the layout does not jump
        // between attempts.
        txtInvalid.visibility = View.INVISIBLE
        val email: String = etUsername.text.toString().trim()
        val password: String = etPassword.text.toString().trim()

        // Each input was trimmed, so matching the empty regex is true only for a blank or
        // spaces-only field; for example "  " fails here and never reaches the API.
        if (email.matches(Regex("")) || password.matches(Regex(""))) {
            showAlert("Invalid credentials", "Please enter username or password")
            return
        }

        // Show loading
        val loadingMsg: String = getString(R.string.login_loading_loggingin)
        showLoadingMain(true, loadingMsg)

        // Call API
        brApiHelper.login(email, password) { tokenPair: Pair<TokenLogin?, ErrorResponse?>? ->
            Log.d(this, "TOKEN:", (tokenPair?.first != null).toString())
            runOnUiThread {
                // "ct" marks a credential login, against "fb" for Facebook, and loginResponse
                // writes it onto the token.
                loginResponse(tokenPair, "ct")
            }
        }
    }

    override fun onSuccess(loginResult: LoginResult) {
        super.onSuccess(loginResult)

        // Store access token
        fbAccessToken = loginResult.accessToken.token

        // Do login
        fbLogin(false)
    }

    /**
     * Do login with FB
     */
    private fun fbLogin(addToExistingAccount: Boolean) {

        // Show loading
        val loadingMsg: String = getString(R.string.login_loading_loggingin)
        showLoadingMain(true, loadingMsg)

        // addToExistingAccount is false on a first try and true only when the user accepts the
        // account-exists dialog. A null pair is not passed on.
        brApiHelper.fbLogin(fbAccessToken, addToExistingAccount) { tokenPair: Pair<TokenLogin?, ErrorResponse?>? ->
            if (tokenPair != null) {
                runOnUiThread {
                    loginResponse(tokenPair, "fb")
                }
            }
        }
    }

    private fun loginResponse(tokenPair: Pair<TokenLogin?, ErrorResponse?>?, platform: String) {
        // A null pair leaves the screen as it is, with no message shown.
        if (tokenPair == null) return
        val loginResult: TokenLogin? = tokenPair.first
        val error: ErrorResponse? = tokenPair.second

        if (loginResult != null) {
            loginResult.platform = platform
            // Always copies fbAccessToken; for a credential login this is empty unless a Facebook
            // token was stored earlier in this screen.
            loginResult.accessToken = fbAccessToken

            runOnUiThread { loginSuccess(loginResult) }
        } else {
            runOnUiThread {
                // Hide loading
                showLoadingMain(false)

                // Code 2 offers to link Facebook to an existing account: Continue retries with
                // addToExistingAccount true, the other button shows a hint instead. Code -21 only
                // hides the loading overlay; any other code shows its message under the form.
                if (error!!.code == 2) {
                    val title: String = getString(R.string.createaccount_dialog_error_validation_accountexists_title)
                    val message: String = getString(R.string.dialog_accountexist_message)
                    val dialog: CustomDialog = showAlertQuestion(title, message, "")
                    dialog.setConfirmationText(getString(R.string.button_continue))
                    dialog.setOnClickListener({
                        dialog.dismiss()

                        // Retry login
                        fbLogin(true)
                    }, {
                        dialog.dismiss()

                        val alertMsg: String = getString(R.string.login_dialog_useexist_message)
                        showAlert("", alertMsg)
                    })
                } else if (error.code != -21) {
                    showMessageInvalidLogin(error)
                }
            }
        }
    }

    /**
     * Open so subclasses can change what follows a login; the token must be stored before
     * loadData, which reads it back from preferences.
     */
    open fun loginSuccess(tokenLogin: TokenLogin) {
        // Persist Authorisation data
        preferences.token = tokenLogin
        Log.i(this, BrBaseActivity.LOG_TAG, "Login Successful")

        loadData()
    }

    private fun showMessageInvalidLogin(error: ErrorResponse) {
        txtInvalid.visibility = View.VISIBLE
        txtInvalid.text = error.message
    }

    private fun gotoForgot(url: String) {
        // An empty address opens nothing.
        if (url.isEmpty()) return

        Log.i(this, BrBaseActivity.LOG_TAG, String.format("Forgot Password URL: %1\$s", url))

        val browserIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    /**
     * Load all data
     */
    fun loadData() {
        // Requires a stored token; both loginSuccess and the synchronised start path store or
        // check one before calling here.
        val token: TokenLogin? = preferences.token

        // Initialise View and listen to Sync progress
        Log.i(this, BrBaseActivity.LOG_TAG, "\nGet Registered Trips")

        // Show loading
        val loadingText = getString(R.string.login_loading_synchronizingcruises)
        showLoadingMain(true, loadingText)
        // The count is raised and saved before the download starts, so it counts attempts whether
        // or not the sync succeeds.
        token!!.syncCount = token.syncCount + 1
        preferences.token = token

        GlobalScope.launch {
            val brDataManager: BrDataManager = BrDataManager()

            // A non-null error stops the sync here: actionErrorLogin clears downloaded data and
            // shows the message, and trips are never fetched.
            val error = brDataManager.loadAllUserData()
            if (error != null) {
                runOnUiThread { actionErrorLogin(error) }
                Log.e(this@LoginPage, BaseActivity.LOG_TAG, error.message)
                return@launch
            }

            // Each reported value replaces the overlay text, so a report of 45 shows "45%".
            val progress = ProgressListener { progress: Int ->
                runOnUiThread {
                    showLoadingMain(true, "$progress%")
                }
            }
            // A null list means the trip download failed; an empty list means the user has no
            // trips yet.
            val trips: List<Trip>? = BrDataManager().trips(progress)

            if (trips != null) {
                // Run post migration
                DataMigrationService.shared.postSyncMigration(this@LoginPage)

                runOnUiThread {
                    // Load account created if no trip exist
                    if (trips.isEmpty()) {
                        preferences.accountCreatedIndex = AccountCreatedPage.STEP.STEP2.ordinal
                        brNavHelper.gotoAccountCreated(true)

                        finish()
                        return@runOnUiThread
                    }

                    // Update token data, falling back to the token used for this sync
                    val savedToken: TokenLogin? = Preferences(this@LoginPage).token
                    val syncedToken: TokenLogin = savedToken ?: token
                    syncedToken.isSyncCompleted = true
                    preferences.token = syncedToken

                    // Update account token
                    preferences.accountCreatedIndex = AccountCreatedPage.STEP.DONE.ordinal
                    // The first trip in the list becomes the active one.
                    preferences.tripActiveId = trips[0].id

                    loginSuccessNavigate(syncedToken)
                }
            } else {
                runOnUiThread {
                    Log.i(this@LoginPage, BrBaseActivity.LOG_TAG, "Failed to login. Clearing the data downloaded.")

                    // Hide loading
                    showLoadingMain(false)

                    // Clear the download cache
                    brNavHelper.logout(this@LoginPage, isClose = false)
                }
            }
        }
    }

    /**
     * Open so subclasses can pick another destination; the default opens the main page and
     * finishes this screen.
     */
    open fun loginSuccessNavigate(token: TokenLogin) {
        brNavHelper.gotoMainPage()

        finish()
    }

    /**
     * Init synchronization error
     *
     * @param errorResponse
     */
    fun actionErrorLogin(errorResponse: ErrorResponse) {
        // Hide loading
        showLoadingMain(false)

        // Clear the download cache
        brNavHelper.logout(this@LoginPage, isClose = false)
        showMessageInvalidLogin(errorResponse)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CREATED_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful result with "access_token" means the account was made through
                // Facebook, so it logs in with that token; without it the user continues at step 2
                // of the account-created flow.
                if (data!!.hasExtra("access_token")) {
                    // Store access token
                    fbAccessToken = data.getStringExtra("access_token")!!

                    // Do login
                    fbLogin(false)
                } else {
                    preferences.accountCreatedIndex = AccountCreatedPage.STEP.STEP2.ordinal
                    brNavHelper.gotoAccountCreated(true)

                    finish()
                }
            } else {
                // A cancelled result with no data changes nothing; with an "email" extra the form
                // is shown and the address filled in.
                if (data == null) return

                // Show email filled
                if (data.extras!!.containsKey("email")) {
                    // Show login page
                    val email = data.extras!!.getString("email")
                    isLoginShow = true
                    showLogin(true)

                    // Set email for login
                    etUsername.setText(email)
                }
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        pageIndicatorView.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * On button clicked
     *
     * @param v
     */
    override fun onClick(v: View) {
        // While the flag is true every tap is ignored, before the base class sees it.
        if (isLoggingIn) return

        super.onClick(v)

        when (v.id) {
            R.id.btn_create -> brNavHelper.gotoCreateAccount(REQUEST_CREATED_ACCOUNT)
            R.id.btn_login -> {
                // The first tap on login only reveals the form; later taps fetch feature content
                // and submit only if it loads, otherwise they just hide the overlay.
                if (isLoginShow) {
                    showLoadingMain(true)
                    Utils.hideKeyboard(this)

                    // Load feature content before login
                    GlobalScope.launch {
                        val brDataManager: DataManager = BrDataManager()
                        val featureContent: FeaturesContent? = brDataManager.featureContent()
                        if (featureContent != null) {
                            runOnUiThread {
                                showLoadingMain(false)

                                // Do login
                                tryLogin()
                            }
                        } else {
                            runOnUiThread { showLoadingMain(false) }
                        }
                    }
                } else {
                    isLoginShow = true
                    showLogin(true)
                }
            }
            R.id.txt_forgot -> forgotPassword()
        }
    }

    /**
     * Account disabled
     *
     * @param message
     */
    override fun showAlertAccountDisabled(message: String) {
        val title = getString(R.string.dialog_accountdisabled_title)
        // Kept in a field so either button can dismiss it and clear the field.
        dialogAccountDisabled = showAlertQuestion(title, message, "")
        dialogAccountDisabled!!.setConfirmationText(
            getString(
                R.string.button_contactsupport
            )
        )
        dialogAccountDisabled!!.setCancelText(getString(R.string.button_ok))
        // Contact support first asks whether to attach the log; either answer sends the email,
        // with hasLog true or false, and the first dialog is closed at once.
        dialogAccountDisabled!!.setOnClickListener({
            // Show info log
            val infoMessage = getString(R.string.dialog_includelog_message)
            val dialogLog: CustomDialog = showAlertQuestion("", infoMessage, "")
            dialogLog.setOnClickListener({
                dialogLog.dismiss()

                // Send email with log
                sendEmailSupport(etUsername.text.toString(), true)
            }, {
                dialogLog.dismiss()

                // Send email without log
                sendEmailSupport(etUsername.text.toString(), false)
            })

            dialogAccountDisabled!!.dismiss()
            dialogAccountDisabled = null
        }, {
            dialogAccountDisabled!!.dismiss()
            dialogAccountDisabled = null
        })
    }

    override fun sendEmailSupport(email: String, hasLog: Boolean) {
        Log.i(this, "EmailSupport", "Sending email support")

        GlobalScope.launch {
            val brDataManager: DataManager = BrDataManager()
            val featureContent: FeaturesContent? = brDataManager.featureContent()
            if (featureContent != null) {
                // Get support email address
                val emailSupport: String? = featureContent.appSupportEmailAddress
                // Without a support address nothing is sent and no message is shown.
                if (emailSupport == null || emailSupport.isEmpty()) {
                    Log.i(this@LoginPage, "EmailSupport", "No email address for support found")
                    return@launch
                }

                // Code to add attachment of log file when sending an email
                runOnUiThread {
                    Log.i(this@LoginPage, "EmailSupport", "Sending email to $emailSupport")

                    // Generate file uri
                    val fe: File = File(filesDir, mainApplication.logFileUrl)
                    // The log path sits under filesDir and is shared through the FileProvider
                    // authority packageName + ".provider", which the manifest must declare. The
                    // uri is built every time but attached only when hasLog is true.
                    val uri: Uri =
                        FileProvider.getUriForFile(this@LoginPage, application.packageName + ".provider", fe)

                    // Data preparation
                    val TO: Array<String> = arrayOf(emailSupport)
                    val intent = Intent()
                    intent.run {
                        action = Intent.ACTION_SEND
                        // message/rfc822 narrows the chooser toward email apps.
                        type = "message/rfc822"
                        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_helpsignin))

                        val message: String = getString(R.string.placeholder_accountdisabled_support)
                        // The template is filled with the support address itself.
                        putExtra(Intent.EXTRA_TEXT, String.format(message, emailSupport))
                        putExtra(android.content.Intent.EXTRA_EMAIL, TO)
                        // Lets the chosen app read the attached log through the content uri.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        if (hasLog) {
                            putExtra(Intent.EXTRA_STREAM, uri)
                        }
                    }

                    // A chooser is shown so the user picks the mail app.
                    startActivity(Intent.createChooser(intent, "Share via"))
                }
            }
        }
    }

    fun forgotPassword() {
        showLoadingMain(true)
        GlobalScope.launch {
            val url: String? = brApiHelper.forgotPassword()
            // The overlay is hidden whether or not an address came back; a null address opens
            // nothing.
            runOnUiThread { showLoadingMain(false) }

            if (url != null) {
                // Kept in the field before opening, and gotoForgot then skips an empty address.
                forgotUrl = url

                runOnUiThread { gotoForgot(forgotUrl) }
            }
        }
    }

    /**
     * The base activity inflates this layout, so every id looked up in iniViews must exist in it.
     */
    override fun contentLayoutResource(): Int {
        return R.layout.content_landing
    }
}
