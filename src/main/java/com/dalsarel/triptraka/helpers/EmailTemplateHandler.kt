/*
 * Passes the email template from a result pair to the callback, or null when no pair arrives,
 * ignoring the error half.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.EmailTemplate
import com.dalsarel.triptraka.models.ErrorResponse

internal class EmailTemplateHandler(
    private val callback: (EmailTemplate?) -> Unit
): (Pair<EmailTemplate, ErrorResponse>?) -> Unit {

    override fun invoke(pair: Pair<EmailTemplate, ErrorResponse>?) {
        callback(pair?.first)
    }

}
