package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.MessageAccountDeletionResponse

/**
 * Class used to provide a callback through the
 * [com.dalsarel.triptraka.helpers.AccountDeletionMessageRetry] class
 *
 * @property callback API [com.dalsarel.triptraka.models.MessageAccountDeletionResponse] callback implementation
 */
internal class AccountDeletionMessageCallback(
    private val callback: (MessageAccountDeletionResponse?) -> Unit
) : (Pair<MessageAccountDeletionResponse, ErrorResponse>?) -> Unit {
    /**
     * Only the response half of the pair is passed on. The ErrorResponse is dropped, and a null
     * pair gives the callback null.
     */
    override operator fun invoke(message: Pair<MessageAccountDeletionResponse, ErrorResponse>?) = callback(message?.first)
}
