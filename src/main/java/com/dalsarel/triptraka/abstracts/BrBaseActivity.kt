/*
 * Adds a notification badge, an app-rating flow and startup-message handling on top of the base
 * activity. setupToolbar binds the notification views, iniViews loads the unread count, and setUI
 * calls loadStartupMessage(false) when isCheckstartup is set. The rating flow runs from
 * showRateDialog to showEnjoyAppDialog, which then opens either the rate dialog or
 * showFeedbackDialog. Work runs off the main thread through GlobalScope or doAsync, and views and
 * dialogs are touched only inside runOnUiThread. handleStartupMessage checks three cases in a
 * fixed order: forced logout, blocked add-booking, then a plain message dialog.
 */
package com.dalsarel.triptraka.abstracts

import android.view.View

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.activities.AppFeedbackPage
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrAccountRepository
import com.dalsarel.triptraka.models.StartupResponse
import com.dalsarel.triptraka.services.BrLoginService
import com.dalsarel.triptraka.services.LoginStatus
import com.dalsarel.triptraka.widgets.CustomRateDialog
import com.dalsarel.triptraka.widgets.StartupMessageDialog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync

abstract class BrBaseActivity : BaseActivity() {

    override fun setupToolbar() {
        super.setupToolbar()

        // The !! throws if the base setup left no action bar, even when hasToolbar is false.
        val actionBar = supportActionBar!!

        if (hasToolbar) {
            btnNotification = actionBar.customView.findViewById(R.id.btn_notification)
            txtNotificationCount = actionBar.customView.findViewById(R.id.txt_notif_count)
            vgNotification = actionBar.customView.findViewById(R.id.layout_notification)

            // With notifications disabled, the whole group is hidden and no click listener is
            // attached.
            if (!hasNotification) {
                vgNotification.visibility = View.GONE
            } else {
                btnNotification.setOnClickListener {
                    brNavHelper.gotoNotificationPage()
                }
            }
        }
    }

    /**
     * Gates the first loadNotification call in iniViews; setting it to false skips that load.
     */
    var isNotificationLoadInitial: Boolean = true

    override fun iniViews() {
        super.iniViews()

        if (hasNotification && isNotificationLoadInitial) {
            loadNotification()
        }
    }

    override fun setUI() {
        super.setUI()

        if (isCheckstartup) {
            loadStartupMessage(false)
        }
    }

    /**
     * The dialog appears only when the preference says it is due and the ping succeeds; get()
     * blocks the doAsync worker until the ping result arrives.
     */
    fun showRateDialog() {
        val ratingPreference = preferences.getRatingPreference()!!
        if (ratingPreference.isRateNeedShow(this@BrBaseActivity)) {

            doAsync {
                val ping = isPingConnected().get()

                if (ping) {
                    runOnUiThread {
                        ratingPreference.reset(this@BrBaseActivity)
                        // Keeps a comma-terminated list of trip ids, so "12," plus active id 34
                        // becomes "12,34,"; the !! throws if no trip is active.
                        ratingPreference.cruiseIdsShown = ratingPreference.cruiseIdsShown + preferences.tripActiveId!! + ","
                        preferences.ratingPreference = ratingPreference
                        showEnjoyAppDialog()
                    }
                }
            }
        }
    }

    /**
     * The badge count is unread notifications plus active guest surveys, so 3 unread and 2 surveys
     * give 5; the count is written off the main thread, and the badge is redrawn only on the UI
     * thread.
     */
    override fun loadNotification() {
        GlobalScope.launch {
            val unreadNotifications = BrDataManager().unreadNotification()

            MainApplication.instance!!.notificationCount = unreadNotifications.size

            val running = BrDataManager().guestSurveysActive()
            MainApplication.instance!!.notificationCount += running.size

            Log.d(this@BrBaseActivity, "SurveysEnabled", "Surveys available " + running.size)

            runOnUiThread {
                setNotificationCount()
                checkNotificationAlert(unreadNotifications)
            }
        }
    }

    /**
     * The trip is loaded in the background and may be null, in which case no feedback event is
     * logged.
     */
    fun showEnjoyAppDialog() {

        val tripActiveId = preferences.tripActiveId

        GlobalScope.launch {
            val trip = BrDataManager().trip(tripActiveId!!)

            runOnUiThread {
                val dialog = showAlertQuestion("", "Are you enjoying using " + mainApplication.applicationName + "?", "")
                dialog.setCancelText(getString(R.string.button_yes))
                dialog.setConfirmationText(getString(R.string.button_notreally))

                // The first handler logs "no" and moves on to the feedback question; the second
                // logs "yes" and opens the rate dialog.
                dialog.setOnClickListener({
                    dialog.dismiss()
                    showFeedbackDialog()

                    if (trip != null) {
                        trip.logCustomEventFeedback("feedback_enjoy_yesno", "no")
                    }
                }, {
                    dialog.dismiss()
                    val rateDialog = CustomRateDialog(this@BrBaseActivity)
                    // The rate dialog cannot be dismissed with back or an outside tap, so it must
                    // be closed through its own controls.
                    rateDialog.setCancelable(false)
                    rateDialog.show()

                    if (trip != null) {
                        trip.logCustomEventFeedback("feedback_enjoy_yesno", "yes")
                    }
                })

            }


        }
    }

    fun showFeedbackDialog() {

        val tripActiveId = preferences.tripActiveId
        GlobalScope.launch {
            val trip = BrDataManager().trip(tripActiveId!!)

            runOnUiThread {
                val message = getString(R.string.apprating_dialog_feedback_message)

                val dialog = showAlertQuestion("", message, "")
                dialog.setCancelText(getString(R.string.button_yes))
                dialog.setConfirmationText(getString(R.string.button_no))

                // The first handler (the "No" button) records "no" and only marks the rating dialog
                // as shown. The second (the "Yes" button) records "yes" and opens the feedback page.
                dialog.setOnClickListener({
                    // Preferences are re-read at click time and written back whole, so the flag is
                    // stored along with any newer rating state.
                    val ratingPreference = preferences.getRatingPreference()!!
                    ratingPreference.isRatingDialogShown = true
                    preferences.ratingPreference = ratingPreference

                    dialog.dismiss()

                    if (trip != null) {
                        trip.logCustomEventFeedback("feedback_send_yesno", "no")
                    }
                },
                    {
                        dialog.dismiss()
                        dialog.dismiss()
                        brNavHelper.gotoActivity(AppFeedbackPage::class.java)

                        if (trip != null) {
                            trip.logCustomEventFeedback("feedback_send_yesno", "yes")
                        }
                    })
            }
        }
    }

    /**
     * Fetches the message by id after the base call; a null API result falls back to a plain alert
     * showing the passed message.
     */
    override fun loadStartupMessage(id: String, message: String) {
        super.loadStartupMessage(id, message)

        GlobalScope.launch {
            BrApiHelper(this@BrBaseActivity).startupMessage(id) { startup ->
                if (startup != null) {
                    runOnUiThread {
                        // fromAPI is true here, so the stored display count is left unchanged.
                        handleStartupMessage(startup, fromAPI = true)
                    }
                } else {

                    runOnUiThread {
                        showAlert("", message)
                    }
                }
            }
        }
    }

    override fun handleStartupMessage(startupResponse: StartupResponse?, isAddingBooking: Boolean, fromAPI: Boolean) {
        val accountRepository = BrAccountRepository(this)

        // A null argument falls back to the locally stored response; if both are null, nothing is
        // shown.
        var thisStartupResponse = startupResponse ?: accountRepository.getStartupResponse()
        Log.d(this, "Startup", thisStartupResponse.toString())

        if (thisStartupResponse != null) {
            if (thisStartupResponse.logout) {
                // The forced-logout alert applies only to a logged-in user and returns early, so
                // the later checks are skipped; when nobody is logged in, the code falls through
                // to them.
                if (BrLoginService(this).isLoggedIn() == LoginStatus.LoggedIn) {
                    // A missing title or message becomes an empty string before it is shown.
                    var title = ""
                    if (thisStartupResponse.title != null) {
                        title = thisStartupResponse.title!!
                    }
                    var message = ""
                    if (thisStartupResponse.message != null) {
                        message = thisStartupResponse.message!!
                    }
                    val alert = showAlert(title, message)
                    alert.show()
                    alert.setOnClickListener({
                        // The logout starts from the alert's button before the alert is dismissed.
                        brNavHelper.logout(this@BrBaseActivity, false, false, true)
                        alert.dismiss()
                    }, null)

                    return
                }
            }

            // This check applies only when a booking is being added; it shows the dialog in its
            // add-booking mode and stops there.
            if (isAddingBooking && thisStartupResponse.disableAddBooking) {
                val msgDialog = StartupMessageDialog(this)
                // A forced upgrade makes the dialog non-cancelable.
                msgDialog.setCancelable(!thisStartupResponse.forceUpgrade())
                msgDialog.show()
                msgDialog.setData(thisStartupResponse, isAddingBooking)

                return
            }

            if (thisStartupResponse.message != null && thisStartupResponse.isShowAlert()) {
                val msgDialog = StartupMessageDialog(this)
                msgDialog.setCancelable(!thisStartupResponse.forceUpgrade())
                msgDialog.show()
                msgDialog.setData(thisStartupResponse)

                // Only count displays of locally stored messages
                if (!fromAPI) {
                    // The incremented count and new timestamp are saved back through the
                    // repository so later checks can use them.
                    thisStartupResponse.displayedCount++
                    thisStartupResponse.lastDisplayed = Utils.getTimestamSignatureNow()
                    accountRepository.updateStartupResponse(thisStartupResponse)
                }
            }
        }
    }

    companion object {

        /**
         * Lives in the companion object, so it is shared by every instance; as a var, any code can
         * reassign it.
         */
        var LOG_TAG = "TRIPTRAKA_LOG"
    }
}
