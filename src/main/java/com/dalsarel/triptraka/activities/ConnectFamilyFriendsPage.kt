/*
 * Shows how many email recipients are stored on the device and links to the screen that adds or
 * edits them. It also fetches the account status in a background coroutine so that it can prompt
 * the user about an unverified email. The Done button is visible only while account setup is at
 * STEP3; pressing it records DONE and returns to the account-created flow. Request code 109 ties
 * the recipient screen launch to its handling in onActivityResult.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.widgets.CustomDialog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ConnectFamilyFriendsPage : BrBaseActivity() {

    private lateinit var btnDone: Button
    private lateinit var btnAddRecipient : Button
    private var customDialog : CustomDialog? = null

    private lateinit var txtPeopleCount : TextView
    private lateinit var txtDescription : TextView
    private var isEmailVerified: Boolean = false
    private var accountStatus : AccountStatus? = null

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Connect Social Media")
        setHasBack(true)
        setPageTitle(getString(R.string.connectfamily_title))

        val existIndex = preferences.accountCreatedIndex
        val stepIndex = AccountCreatedPage.STEP.DONE.ordinal
        setHasNotification(existIndex != null && existIndex == stepIndex)
    }

    override fun iniViews() {
        super.iniViews()

        btnAddRecipient = findViewById(R.id.btn_add_recipient)
        txtPeopleCount = findViewById(R.id.txt_people_count)
        txtDescription = findViewById(R.id.txt_description)
        btnDone = findViewById(R.id.btn_done)
        btnDone.setOnClickListener(this)
        btnAddRecipient.setOnClickListener(this)

        // The description string is stored as HTML and rendered as styled text.
        txtDescription.text = Html.fromHtml(getString(R.string.connectfamily_desc_html))
    }

    override fun setUI() {
        super.setUI()

        loadData()

        val existIndex = preferences.accountCreatedIndex
        val stepIndex = AccountCreatedPage.STEP.STEP3.ordinal

        // When setup is at any step other than STEP3, the Done button keeps the visibility set in
        // the layout.
        if (existIndex != null && existIndex == stepIndex) {
            btnDone.visibility = View.VISIBLE
        }
    }

    private fun loadData() {
        GlobalScope.launch {
            val dataManager = BrDataManager()
            // Stored from the background thread; onResume reads it later to decide whether to
            // prompt for email verification.
            this@ConnectFamilyFriendsPage.accountStatus = dataManager.accountStatus()
            if (accountStatus != null) {
                isEmailVerified = accountStatus!!.isVerified
                runOnUiThread {
                    updateUI()
                }
            }
        }
    }

    /**
     * The recipient count comes from local storage through AccountRepository, not from the fetched
     * status. Example: three stored emails show "3" and the edit label; none show "0" and the add
     * label.
     */
    private fun updateUI() {
        val accountRepository = AccountRepository(this)
        val recipientList = accountRepository.findAllEmails()

        if (recipientList.isEmpty()) {
            txtPeopleCount.text = "0"
            btnAddRecipient.text = getString(R.string.connectfamily_button_addemail)
        }
        else {
            txtPeopleCount.text = recipientList.size.toString()
            btnAddRecipient.text = getString(R.string.connectfamily_button_editrecipient)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Returning from the recipient screen with any result other than RESULT_OK opens
            // AutomaticPostcardPage.
            109 -> {
                if (resultCode != Activity.RESULT_OK) {
                    brNavHelper.gotoActivity(AutomaticPostcardPage::class.java)
                }
            }
            else -> {
            }
        }
    }

    override fun contentLayoutResource(): Int = R.layout.content_connect_family

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.btn_add_recipient -> {
                brNavHelper.gotoAddEmailRecipient(109)
            }
            R.id.btn_done -> {
                // Records DONE before navigating, so the cabin and notification checks on other
                // pages treat setup as finished.
                preferences.accountCreatedIndex = AccountCreatedPage.STEP.DONE.ordinal
                brNavHelper.gotoAccountCreated()
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the count every time the page resumes, so recipients added on the 109 screen
        // show up as soon as the user comes back.
        updateUI()
        // The verification prompt fires only on a resume that happens after loadData has stored a
        // status, and only while customDialog is null. Finishing loadData by itself calls updateUI
        // but never shows the prompt.
        if (accountStatus != null && customDialog == null) {
            if (!accountStatus!!.isVerified) {
                showEmailNotVerified()
            }
        }
    }
}
