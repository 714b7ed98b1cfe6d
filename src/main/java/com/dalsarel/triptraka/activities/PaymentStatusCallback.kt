/*
 * Handles the payment status reply for activity selections. It hides the loader and releases the
 * button, then either opens activity selection with the feature's messages or shows the server's
 * refusal text. A null status only does the reset.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.models.ActivitySelectionsPaymentStatus
import com.dalsarel.triptraka.models.FeatureButtonItem

class PaymentStatusCallback(
    private val page: BrMainPage,
    private val featureButton: FeatureButtonItem
) : (ActivitySelectionsPaymentStatus?) -> Unit {
    override fun invoke(status: ActivitySelectionsPaymentStatus?) {
        page.runOnUiThread { page.showLoadingMain(false) }
        page.setButtonClicked(false)

        if (status != null) {
            if (status.allowed!!) {
                page.runOnUiThread {

                    // Null feature settings become 60 and empty strings before being passed to
                    // gotoSelectActivity.
                    val retentionDays = featureButton.retentionMinutes ?: 60
                    val offlineMessage = featureButton.offlineSubmitMessage ?: ""
                    val lostMessage = featureButton.lostMessage ?: ""
                    val unsavedChangesMessage = featureButton.unsavedChangesMessage ?: ""
                    page.brNavHelper.gotoSelectActivity(
                        false,
                        offlineMessage,
                        lostMessage,
                        unsavedChangesMessage,
                        retentionDays
                    )
                }
            } else {
                // When success is false, message is shown. Otherwise statusMessage explains why
                // selection is not allowed.
                val message = if (!status.success!!) status.message!! else status.statusMessage!!
                page.runOnUiThread {  page.showAlert("", message) }
            }
        }
    }
}
