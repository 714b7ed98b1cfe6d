/*
 * Login screen that saves the token on success, registers for notifications and then loads data;
 * on each resume it shows a single alert if the application flags the account as deleted or
 * archived.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.TokenLogin

class BrLoginPage : LoginPage() {
    override fun loginSuccess(tokenLogin: TokenLogin) {
        preferences.token = tokenLogin
        Log.i(this@BrLoginPage, BrBaseActivity.LOG_TAG, "Login Successful \n")
        // loadData is posted to the UI thread whether or not registration returned a response, so
        // a null response only skips saving the registration id.
        brApiHelper.notificationRegister { response ->
            if (response != null) {
                Log.d(this@BrLoginPage, BrBaseActivity.LOG_TAG, response.toString())
                preferences.registrationId = response.registrationId
            }
            runOnUiThread { loadData() }
        }
    }

    override fun onResume() {
        super.onResume()
        if (mainApplication.isAccountDeleted != 0) {
            // Account was deleted or archived. Inform user.
            var message = getString(R.string.dialog_accountdeleted_message)
            var title = getString(R.string.dialog_accountdeleted_title)
            // Value 2 rewords the alert as archived and appends extra text; other nonzero values
            // keep the deleted wording.
            if (mainApplication.isAccountDeleted == 2) {
                // The replacements are case-sensitive, so only lowercase "deleted" in the message
                // and capitalised "Deleted" in the title change.
                message = message.replace("deleted", "archived") + getString(R.string.br_dialog_accountdeleted_message_ext)
                title = title.replace("Deleted", "Archived")
            }
            showAlert(title, message)
            // Clearing the flag keeps the alert from reappearing on later resumes.
            mainApplication.isAccountDeleted = 0
        }
    }
}
