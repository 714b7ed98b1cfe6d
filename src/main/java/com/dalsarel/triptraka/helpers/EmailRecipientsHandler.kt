/*
 * Forwards the pair of an EmailRecipient list and an ErrorResponse, or null, unchanged to the
 * callback; the list itself is typed as non-nullable.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.ErrorResponse

class EmailRecipientsHandler(private val callback: (Pair<List<EmailRecipient>, ErrorResponse>?) -> Unit) :
        Function1<Pair<List<EmailRecipient>, ErrorResponse>?, Unit> {

    override fun invoke(result: Pair<List<EmailRecipient>, ErrorResponse>?) {
        callback(result)
    }
}
