/*
 * Handles the result of a remote email template check. A non-null result stamps the local
 * template's lastCheck with the current time and stores it. When the reported lastModified calls
 * for a local update, it downloads the full template and saves it with the same lastCheck. A null
 * result changes nothing.
 */
package com.dalsarel.triptraka.helpers

import android.content.Context
import com.dalsarel.triptraka.abstracts.BaseActivity
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.EmailTemplate

internal class EmailTemplateCheckCallback(private val ctx: Context, private val emailTemplate: EmailTemplate, private val manager: BrDataManager, private val isBackground: Boolean) : Function1<EmailTemplate?, Unit> {
    override fun invoke(details: EmailTemplate?) {
        if (details != null) {
            Log.i(ctx, BaseActivity.LOG_TAG, "Email template checking if needs to be updated " + emailTemplate.id)
            emailTemplate.lastCheck = Utils.getDateNow()
            BrTripRepository(manager.context).updateLastCheckEmailTemplate(emailTemplate)
            val lastModified: String? = details.lastModified
            // A null lastModified counts as no change, so only the check time is saved.
            if (lastModified != null && emailTemplate.needsLocalUpdate(lastModified)) {
                BrApiHelper(ctx).getEmailTemplate(emailTemplate.id, isBackground) { template ->
                    if (template != null) {
                        // Copying lastCheck means the stored replacement keeps the check time
                        // written above, not the downloaded value.
                        template.lastCheck = emailTemplate.lastCheck
                        Log.i(ctx, BrBaseActivity.LOG_TAG, "Email Template ${emailTemplate.id} needs to be updated. Last Modified Date: ${template.lastModified} Current Modified Date: ${emailTemplate.lastModified}")
                        BrTripRepository(manager.context).updateEmailtemplate(template)
                        Log.i(ctx, BrBaseActivity.LOG_TAG, "Email template ${emailTemplate.id} has been updated")
                    }
                }
            }
        }
    }
}
