/*
 * Runs a post-signup screen that walks the user through numbered steps and checks the account
 * status in the background. iniData restores the step index saved in preferences and reads the
 * is_new extra. iniViews binds the views that setUI and updateUI then fill with text and three
 * step indicators for that index. loadAccountStatus runs on a coroutine and sets flags that
 * onResume reads to decide whether to check again. Clicks either move to the next page for the
 * current step after a connectivity ping, or go through the skip dialog to the main page.
 */
package com.dalsarel.triptraka.activities

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.widgets.CustomAccountSteps
import com.dalsarel.triptraka.widgets.CustomDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

open class AccountCreatedPage : BrBaseActivity() {

    /**
     * Emptied and refilled with three step indicators on each updateUI call.
     */
    private var vgLayoutSteps: ViewGroup? = null
    private var btnAction: Button? = null
    private var btnSkip: Button? = null
    private var txtTitle: TextView? = null
    private var txtDescription: TextView? = null

    /**
     * Set only by showDialog, so the btn_confirm branch of onClick can dismiss the same dialog.
     */
    var customDialog: CustomDialog? = null

    /**
     * Holds a STEP ordinal that picks the texts and the action target, e.g. 2 means STEP3, which
     * also shows the skip button.
     */
    var currentIndex = 0

    /**
     * Set once the email-verification alert has been posted, which stops onResume from checking
     * the status again.
     */
    private var hasVerifiedShown = false
    /**
     * Becomes true only after a status response carried a non-null hasReadTerms.
     */
    private var hasAgreedTermsShown = false
    private var hasAgreedTerms = false

    private var isNew = false

    // ---------------------------------------------------------------
    // Initializations
    // ---------------------------------------------------------------
    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Account Created")
        pageTitle = getString(R.string.account_created)
        hasButtonAction = true
        hasNotification = false
        hasBack = true

        // The !! throws if the stored index comes back null.
        currentIndex = preferences.getAccountCreatedIndex()!!

        // The home-reload flag overrides the saved index with STEP3, persists it and clears the
        // flag, so the override applies once.
        if (mainApplication.isHomeNeedsReload()) {
            currentIndex = STEP.STEP3.ordinal
            preferences.setAccountCreatedIndex(currentIndex)
            pageTitle = getString(R.string.accountcreated_title_step3)
            mainApplication.setHomeNeedsReload(false)
        }

        // Without the extra, isNew keeps its default of false.
        if (intent.hasExtra("is_new")) {
            val extras = intent.extras
            isNew = extras!!.getBoolean("is_new")
        }
    }

    override fun iniViews() {
        super.iniViews()

        vgLayoutSteps = findViewById(R.id.layout_steps)
        btnAction = findViewById(R.id.btn_action)
        btnSkip = findViewById(R.id.btn_skip)
        txtTitle = findViewById(R.id.txt_title)
        txtDescription = findViewById(R.id.txt_description)

        btnAction!!.setOnClickListener(this)
        btnSkip!!.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()

        if (isNew || !hasAgreedTerms) {
            loadAccountStatus()
        }

        updateUI()
    }

    private fun updateUI() {
        // Clearing first keeps repeated calls from stacking duplicate indicators.
        vgLayoutSteps!!.removeAllViews()

        var header = ""
        var action = ""
        var description = ""
        var skipVisibility = View.GONE

        Log.d("CHECK", "${STEP.STEP2.ordinal} : ${preferences.getAccountCreatedIndex()}")
        // STEP1 (ordinal 0) matches no branch, so the header, button and description stay empty
        // and skip stays hidden.
        if (currentIndex == STEP.STEP2.ordinal) {
            // 2nd Screen
            header = getString(R.string.accountcreated_header_step2)
            action = getString(R.string.accountcreated_button_step2)
            description = getString(R.string.accountcreated_step2_message)

        } else if (currentIndex == STEP.STEP3.ordinal) {
            // 3rd Screen
            header = getString(R.string.accountcreated_title_step3)
            action = getString(R.string.accountcreated_button_step3)
            description = getString(R.string.accountcreated_step3_message)

            skipVisibility = View.VISIBLE

        } else if (currentIndex == STEP.DONE.ordinal) {
            // Last Screen
            header = getString(R.string.accountcreated_header_step4)
            action = getString(R.string.accountcreated_button_step4)
            description = getString(R.string.accountcreated_step4_message)
        }

        btnSkip!!.visibility = skipVisibility
        btnAction!!.text = action
        txtTitle!!.text = header
        txtDescription!!.text = description

        // Each indicator gets its own ordinal and, through changeStatus, the current index to
        // compare against.
        val step1 = CustomAccountSteps(this)
        step1.setData(STEP.STEP1.ordinal, getString(R.string.accountcreated_step1_label), R.drawable.ic_check)
        step1.changeStatus(currentIndex)

        val step2 = CustomAccountSteps(this)
        step2.setData(STEP.STEP2.ordinal, getString(R.string.accountcreated_step2_label), R.drawable.ic_check)
        step2.changeStatus(currentIndex)

        val step3 = CustomAccountSteps(this)
        step3.setData(STEP.STEP3.ordinal, getString(R.string.accountcreated_step3_label), R.drawable.ic_check)
        step3.changeStatus(currentIndex)

        vgLayoutSteps!!.addView(step1)
        vgLayoutSteps!!.addView(step2)
        vgLayoutSteps!!.addView(step3)
    }

    fun showDialog() {
        val title = getString(R.string.accountcreated_dialog_skip_title)
        val message = getString(R.string.accountcreated_dialog_skip_message)

        customDialog = showAlertQuestion(title, message, "")
    }

    fun loadAccountStatus() {
        showLoadingMain(true)

        // The status request runs off the main thread, and UI work is posted back with
        // runOnUiThread. The flag fields are written from the coroutine thread.
        GlobalScope.launch {
            val accountStatus = BrDataManager().accountStatus(true)

            runOnUiThread { showLoadingMain(false) }

            // A null status only hides the loading indicator.
            accountStatus?.let {
                if (accountStatus.hasReadTerms != null) {
                    hasAgreedTerms = accountStatus.hasReadTerms
                    hasAgreedTermsShown = true

                    // Unread terms open the terms page, and the return skips the email check for
                    // this response.
                    if (!accountStatus.hasReadTerms){
                        Log.d("ACCOUNTSTATUS", accountStatus.hasReadTerms.toString())
                        runOnUiThread{
                            brNavHelper.gotoTermsPage()
                        }
                        return@launch
                    }
                }

                // The !! throws if the response has no emailVerified value.
                if (!accountStatus.emailVerified!!) {
                    runOnUiThread {
                        // Set on the UI thread right before the alert is shown.
                        hasVerifiedShown = true

                        Log.i("AccountStatus", "Email needs to be validated")

                        val title = getString(R.string.accountcreated_dialog_validation_title)
                        val message = getString(R.string.accountcreated_dialog_validation_message)

                        showAlert(title, message)
                    }
                }
            }
        }
    }

    fun tokenSyncComplete() {
        Log.i(pageTitle, "Token sync completed")
        // Reads the stored token, marks it synced and writes it back. The !! throws if no token is
        // stored.
        preferences.getToken()!!.apply {
            isSyncCompleted = true
            preferences.setToken(this)
        }
    }

    // ---------------------------------------------------------------
    // Click Listener
    // ---------------------------------------------------------------

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.btn_skip -> {
                showDialog()
            }

            R.id.btn_action -> {
                // Steps 2 and 3 navigate only after a successful ping. When offline, the tap does
                // nothing visible.
                if (currentIndex == STEP.STEP2.ordinal) {
                    // Only navigate when connected to the internet

                    doAsync {
                        // get() blocks the doAsync worker thread, not the UI thread, until the
                        // ping result arrives.
                        val isConnected = isPingConnected().get()

                        runOnUiThread {
                            if (isConnected) {
                                brNavHelper.gotoActivity(SelectCruisePage::class.java)
                            }
                        }
                    }

                } else if (currentIndex == STEP.STEP3.ordinal) {
                    // Only navigate when connected to the internet

                    doAsync {
                        val isConnected = isPingConnected().get()

                        runOnUiThread {
                            if (isConnected) {
                                brNavHelper.gotoActivity(ConnectFamilyFriendsPage::class.java)
                            }
                        }
                    }

                } else {
                    tokenSyncComplete()
                    brNavHelper.gotoMainPage()
                }
            }

            R.id.btn_confirm -> {

                Log.i(pageTitle, "Skipped adding social emails. Proceed to Main Page")

                tokenSyncComplete()
                // Expects showDialog to have run first, otherwise the !! throws.
                customDialog!!.dismiss()
                brNavHelper.gotoMainPage()
                // Closing this page keeps the user from coming back here after reaching the main
                // page.
                finish()
            }

            R.id.btn_toolbar_action -> brNavHelper.logout(this)
        }
    }

    // ---------------------------------------------------------------
    // LifeCycle
    // ---------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        // Rechecks only after a terms answer has been seen and before the verification alert has
        // been shown, e.g. on return from the terms page.
        if (!hasVerifiedShown && hasAgreedTermsShown) {
            loadAccountStatus()
        }
    }

    override fun onBackPressed() {
        // Back logs the user out instead of returning to the previous screen.
        brNavHelper.logout(this)
    }

    // ---------------------------------------------------------------
    // Enum / Static
    // ---------------------------------------------------------------
    enum class STEP {
        /**
         * The ordinals 0 to 3 are the values stored as the step index, so the order of these
         * constants matters.
         */
        STEP1,
        STEP2,
        STEP3,
        DONE
    }

    // ---------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------
    override fun contentLayoutResource() = R.layout.content_account_created
}
