/*
 * Collects the cabin number for the active trip and saves it in a background coroutine. It then
 * routes the user onward by the same rule that the Skip button uses. That rule sends the user to
 * the account-created flow until preferences.accountCreatedIndex equals the DONE step's ordinal,
 * and to the main page after that. The notification icon is shown only once that same DONE state
 * is reached.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.EditText

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.widgets.CustomButtonLoading
import com.dalsarel.triptraka.widgets.CustomDialog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CabinNumberPage : BrBaseActivity() {

    private var btnSubmit: CustomButtonLoading? = null
    private var btnSkip: CustomButtonLoading? = null
    private var etCabinNumber: EditText? = null
    private var tripId : String? = null
    private var customDialog : CustomDialog? = null

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Cabin Number")
        setHasBack(true)
        setPageTitle(getString(R.string.br_ama_bookingnumber_header))

        // The active trip id read here is force-unwrapped in submit, so an active trip must be
        // stored before the user submits.
        tripId = preferences.tripActiveId

        val existIndex = preferences.accountCreatedIndex
        val stepIndex = AccountCreatedPage.STEP.DONE.ordinal
        // Example: with an index of STEP3's ordinal or null, the notification icon stays hidden.
        setHasNotification(existIndex != null && existIndex == stepIndex)
    }

    override fun iniViews() {
        super.iniViews()

        btnSubmit = findViewById(R.id.btn_submit)
        btnSkip = findViewById(R.id.btn_skip)
        etCabinNumber = findViewById(R.id.et_cabin)
        btnSkip!!.setButton(false, "SKIP")
        btnSubmit!!.setButton(true, "SUBMIT")
        btnSubmit!!.setOnClickListener(this)
        btnSkip!!.setOnClickListener(this)
    }

    private fun submit() {
        Utils.hideKeyboard(this)

        val cabinNumber = etCabinNumber!!.text.toString()
        // Only an empty field is rejected here; text made only of spaces passes the check and is
        // sent as the cabin number.
        if (cabinNumber.isEmpty()) {
            showAlert("Please enter you cabin number", "")
            return
        }

        // The loading indicator is turned off again on both the success path and the failure path
        // below.
        showLoadingMain(true)

        // The block runs off the main thread, so every view and navigation change inside it goes
        // through runOnUiThread.
        GlobalScope.launch {
            val dataManager = BrDataManager()
            val resource = dataManager.setCabin(tripId!!, cabinNumber)
            // A non-null result counts as a saved cabin; null shows the retry alert and leaves the
            // user on this page.
            if (resource != null) {
                runOnUiThread {
                    // Tells the home screen to refresh its data when it is shown next.
                    mainApplication.isHomeNeedsReload = true
                    showLoadingMain(false)

                    val existIndex = preferences.accountCreatedIndex
                    val stepIndex = AccountCreatedPage.STEP.DONE.ordinal
                    // Example: if accountCreatedIndex is null or holds any step other than DONE,
                    // the account-created page opens; if it holds DONE, the main page opens with
                    // the step-3 message.
                    if (existIndex == null || existIndex != stepIndex) {
                        brNavHelper.gotoAccountCreated()
                    } else {
                        mainApplication.messageInMainPage = getString(R.string.accountcreated_title_step3)
                        brNavHelper.gotoMainPage()
                    }

                }
            } else {
                runOnUiThread {
                    showLoadingMain(false)
                    showAlert("Unable to save your cabin number. Please try again.", "")
                }
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.btn_submit -> {
                submit()
            }
            R.id.btn_skip -> {
                // Skip leaves the cabin number unsaved but routes the user exactly as a successful
                // submit does.
                mainApplication.isHomeNeedsReload = true
                showLoadingMain(false)
                val existIndex = preferences.accountCreatedIndex
                val stepIndex = AccountCreatedPage.STEP.DONE.ordinal
                if (existIndex == null || existIndex != stepIndex) {
                    brNavHelper.gotoAccountCreated()
                } else {
                    mainApplication.messageInMainPage = getString(R.string.accountcreated_title_step3)
                    brNavHelper.gotoMainPage()
                }
            }
            R.id.btn_confirm -> {
                brNavHelper.gotoSelectShip(preferences.cruiseLineId!!)
                customDialog!!.dismiss()
            }
            R.id.btn_cancel ->{
                customDialog!!.dismiss()
            }
            else -> {
            }
        }
    }

    override fun contentLayoutResource(): Int = R.layout.content_cabin_number
}
