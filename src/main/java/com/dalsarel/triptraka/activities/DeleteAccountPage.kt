/*
 * Drives a screen where the user picks between deleting and archiving their account, decides about
 * media files, confirms, and gives a reason before an API call ends the session. iniData restores
 * cached server wording from preferences. iniViews binds the views, wires the radio listeners and
 * then calls loadData, which refreshes that wording in the background. The submit path runs from
 * deleteAccount (validation and a yes/no question) to an inline reason panel and then to
 * performDelete, which calls the API and logs out on success. The radio listeners write
 * isPermanent and keepMediaFiles, and performDelete reads both when it builds the request.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.models.MessageAccountDeletionResponse
import com.dalsarel.triptraka.widgets.BrTextView

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeleteAccountPage : BrBaseActivity() {

    /**
     * Starts at 0, which matches neither check in deleteAccount. With no choice made, the recover
     * answer is not validated, the wording stays unchanged, and performDelete sends false for the
     * permanent flag.
     */
    var isPermanent = 0 // 1 = delete, 2 = archive
    /**
     * Set to 1 when "yes" is chosen in the revoke or share group, otherwise 2. performDelete sends
     * keepMediaFiles == 2, so the default sends true.
     */
    private var keepMediaFiles = 2
    private lateinit var rgPermanent: RadioGroup
    private lateinit var rgRecover: RadioGroup
    private lateinit var rgRevoke: RadioGroup
    private lateinit var rgShare: RadioGroup
    private lateinit var rgDialogDelete: RadioGroup
    private lateinit var rbDelete: RadioButton
    private lateinit var rbArchive: RadioButton
    private lateinit var rbRevokeYes: RadioButton
    private lateinit var rbRevokeNo: RadioButton
    private lateinit var viewRecover: ViewGroup
    private lateinit var viewShare: ViewGroup
    private lateinit var viewDialogReason: ViewGroup
    private lateinit var etComment: EditText
    private lateinit var txtDialogMessage: TextView
    private lateinit var txtDialogTitle: TextView
    private lateinit var btnDialogDelete: Button


    /**
     * Stays null until preferences or the API supply it. While it is null, the tooltip and the
     * question label fall back to string resources or are left as they are.
     */
    var messageAccountDeletionResponse: MessageAccountDeletionResponse? = null

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setPageTitle(getString(R.string.deleteaccount_title))
        setHasButtonAction(true)
        setHasNotification(false)
        // A cached value lets loadData skip the full-screen spinner and fill the question label
        // right away.
        messageAccountDeletionResponse = preferences.messageAccountDelete
    }


    override fun iniViews() {
        super.iniViews()
        setAnalyticsScreenName("Delete Account")
        rgPermanent = findViewById(R.id.rg_permanent)
        rgRecover = findViewById(R.id.rg_recover)
        rgRevoke = findViewById(R.id.rg_revoke)
        rgShare = findViewById(R.id.rg_share)
        rgDialogDelete = findViewById(R.id.rg_dialog)
        rbDelete = findViewById(R.id.rb_delete)
        rbArchive = findViewById(R.id.rb_archive)
        rbRevokeYes = findViewById(R.id.rb_revoke_yes)
        rbRevokeNo = findViewById(R.id.rb_revoke_no)
        viewRecover = findViewById(R.id.view_recover)
        viewShare = findViewById(R.id.view_share)
        viewDialogReason = findViewById(R.id.view_dialog_reason)
        etComment = findViewById(R.id.et_message)
        txtDialogMessage = findViewById(R.id.txt_dialog_da_message)
        txtDialogTitle = findViewById(R.id.txt_dialog_da_title)
        btnDialogDelete = findViewById(R.id.btn_dialog_delete_account)
        val imgPermanent = findViewById<ImageView>(R.id.img_permanent)
        val imgRevoke = findViewById<ImageView>(R.id.img_revoke)
        val btnDeleteAccount = findViewById<Button>(R.id.btn_delete_account)
        val btnDialogCancel = findViewById<Button>(R.id.btn_dialog_cancel)
        btnDeleteAccount.setOnClickListener(this)
        btnDialogCancel.setOnClickListener(this)
        btnDialogDelete.setOnClickListener(this)

        imgPermanent.setOnClickListener {
            var message = getString(R.string.br_accountdeletion_tooltip_permanent)
            var title = getString(R.string.br_accountdeletion_tooltip_permanent_title)
            // Once a response is loaded, the server's tooltip text and title replace the
            // string-resource defaults.
            if (messageAccountDeletionResponse != null) {
                message = messageAccountDeletionResponse!!.deleteArchiveTooltip!!
                title = messageAccountDeletionResponse!!.deleteArchiveTooltipTitle!!
            }
            showAlert(title, message, false)
                .setConfirmationText("Close")
        }
        imgRevoke.setOnClickListener {
            val title = getString(R.string.br_accountdeletion_tooltip_revoke_title)
            val message = getString(R.string.br_accountdeletion_tooltip_revoke)
            showAlert(title, message, false).setConfirmationText("Close")
        }

        // The choice is read by comparing the button label with a string resource, not by view id,
        // so layout labels must keep matching those strings. "Delete" shows the recover section
        // and sets isPermanent to 1; any other label sets 2.
        rgPermanent.setOnCheckedChangeListener { radioGroup, _ ->
            val radioButton = radioGroup
                .findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
            viewRecover.visibility =
                if (radioButton.text == getString(R.string.button_delete)) View.VISIBLE else View.GONE
            isPermanent =
                if (radioButton.text == getString(R.string.button_delete)) 1 else 2
        }
        rgRevoke.setOnCheckedChangeListener { radioGroup, _ ->
            val radioButton = radioGroup
                .findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
            viewShare.visibility =
                if (radioButton.text == getString(R.string.button_yes)) View.VISIBLE else View.GONE
            keepMediaFiles =
                if (radioButton.text == getString(R.string.button_yes)) 1 else 2
        }

        // The -1 guard is needed because clearCheck below fires this listener again with nothing
        // selected. Answering "no" checks rbArchive, which fires the rgPermanent listener: it
        // hides viewRecover and sets isPermanent back to 2. This group is then cleared.
        rgRecover.setOnCheckedChangeListener { radioGroup, _ ->
            if (radioGroup.checkedRadioButtonId == -1) return@setOnCheckedChangeListener
            val radioButton = radioGroup
                .findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
            viewRecover.visibility =
                if (radioButton.text == getString(R.string.button_yes)) View.VISIBLE else View.GONE
            isPermanent =
                if (radioButton.text == getString(R.string.button_yes)) 1 else 2
            rbArchive.isChecked = radioButton.text == getString(R.string.button_no)
            if (radioButton.text == getString(R.string.button_no))
                radioGroup.clearCheck()
        }


        // Same pattern as rgRecover. "No" checks rbRevokeNo, so the rgRevoke listener hides
        // viewShare and resets keepMediaFiles to 2, and this group is then cleared.
        rgShare.setOnCheckedChangeListener { radioGroup, _ ->
            if (radioGroup.checkedRadioButtonId == -1) return@setOnCheckedChangeListener
            val radioButton = radioGroup
                .findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
            viewShare.visibility =
                if (radioButton.text == getString(R.string.button_yes)) View.VISIBLE else View.GONE
            keepMediaFiles =
                if (radioButton.text == getString(R.string.button_yes)) 1 else 2
            rbRevokeNo.isChecked = radioButton.text == getString(R.string.button_no)
            if (radioButton.text == getString(R.string.button_no))
                radioGroup.clearCheck()
        }
        loadData()
    }

    /**
     * The spinner shows only when there is no cache. The callback runs off the main thread, so UI
     * work goes through runOnUiThread. A null result keeps the previous cache, and updateUI runs
     * either way.
     */
    fun loadData() {
        if (messageAccountDeletionResponse == null)
            showLoadingMain(true)
        else updateUI()
        GlobalScope.launch {
            brApiHelper.accountDeletionMessage {
                runOnUiThread { showLoadingMain(false) }
                it?.let {
                    messageAccountDeletionResponse = it
                    preferences.messageAccountDelete = messageAccountDeletionResponse
                }
                runOnUiThread { updateUI() }
            }
        }
    }

    /**
     * Only the question label is refreshed here; the tooltip text is read fresh on each tap.
     */
    fun updateUI() {
        if (messageAccountDeletionResponse != null) {
            val lblPermanent: BrTextView =
                findViewById(R.id.lbl_permanent)
            lblPermanent.text = messageAccountDeletionResponse!!.deleteArchiveQuestion
        }
    }


    /**
     * A permanent delete needs a recover answer. For example, choosing Delete and leaving
     * rgRecover empty shows the alert and stops.
     */
    fun deleteAccount() {
        if (isPermanent == 1) {
            if (rgRecover.checkedRadioButtonId == -1) {
                showAlert("", "Please fill the required fields")
                return
            }
        }
        var message =
            getString(R.string.dialog_accountdelete_confirmation_message)
        if (isPermanent == 2) {
            // A case-sensitive replace of every "delete" in the resource text; capitalised forms
            // are left as they are.
            message =
                message.replace("delete", "archive")
        }
        val alertQuestion = showAlertQuestion(
            getString(R.string.dialog_accountdelete_confirmation_title),
            message,
            ""
        )
        alertQuestion.setConfirmationText("Yes")
        alertQuestion.setCancelText("No")
        // "Yes" does not call the API. It opens the inline reason panel, retitled for archiving
        // when isPermanent is 2, and the panel's button then leads to performDelete.
        alertQuestion.setOnClickListener({
            alertQuestion.dismiss()
            var title = getString(R.string.deleteaccount_title)
            var messagedesc =
                getString(R.string.dialog_message_deleteaccount)
            if (isPermanent == 2) {
                title = title.replace("Delete", "Archive")
                messagedesc =
                    messagedesc.replace("deleting", "archiving")
            }
            // Clears any reason picked in an earlier pass through the panel.
            rgDialogDelete.clearCheck()
            btnDialogDelete.text = title
            txtDialogTitle.text = title
            txtDialogMessage.text = messagedesc
            viewDialogReason.visibility = View.VISIBLE
        }, null)
    }

    /**
     * Hides the panel first. A missing comment or reason is sent as an empty string.
     */
    fun performDelete() {
        viewDialogReason.visibility = View.GONE
        var comment = ""
        var reasonInDropdown = ""
        if (!etComment.text.isNullOrEmpty()) {
            comment = etComment.text.toString()
        }
        if (rgDialogDelete.checkedRadioButtonId != -1) {
            val radioButton = rgDialogDelete.findViewById<RadioButton>(rgDialogDelete.checkedRadioButtonId)
            reasonInDropdown = radioButton.text.toString()
        }

        showLoadingMain(true)

        GlobalScope.launch {
            // Both flags come from the radio state: isPermanent 1 sends true for the first flag,
            // and keepMediaFiles 2 sends true for the second.
            BrApiHelper(this@DeleteAccountPage).accountDelete(
                isPermanent == 1,
                keepMediaFiles == 2,
                comment,
                reasonInDropdown
            ) {
                runOnUiThread { showLoadingMain(false) }
                // If the result or its first element is null, the only visible effect is the
                // spinner being hidden.
                it?.first?.let {
                    if (it.success!!) {
                        // Recording the deletion and logging out both happen on the UI thread,
                        // with the record made before the logout.
                        runOnUiThread {
                            mainApplication.setAccountDeleted(isPermanent)
                            brNavHelper.logout(this@DeleteAccountPage)
                        }
                    } else if (it.message != null) {
                        showAlert("", it.message!!)
                    } else {
                        showAlert("", getString(R.string.dialog_desc_tryagain_later))
                    }
                }
            }
        }
    }



    override fun onClick(v: View) {
        super.onClick(v)
        // Routes the main button to validation, the panel's cancel button to hiding the panel, and
        // the panel's confirm button to the API call.
        when (v.id) {
            R.id.btn_delete_account -> deleteAccount()

            R.id.btn_dialog_cancel -> {
                viewDialogReason.visibility = View.GONE
            }
            R.id.btn_dialog_delete_account -> {
                performDelete()
            }
        }

        // The back button is checked outside the when and after super.onClick.
        if (v.id == R.id.btn_back) {
            onBackPressed()
        }
    }


    override fun onResume() {
        super.onResume()
    }


    override fun contentLayoutResource() = R.layout.content_delete_account
    /**
     * Has an empty body with no super call, so this screen skips whatever the base implementation
     * does.
     */
    override fun setOrientation() {}
}
