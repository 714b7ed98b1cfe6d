package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AccountDeleteResponse
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to retry [com.dalsarel.triptraka.helpers.ApiHelper.accountDelete] if an invalid signature code is received.
 *
 * @property retry Whether the API call has already been retried; if not, it is retried once on response code -32
 * @property helper [com.dalsarel.triptraka.helpers.ApiHelper] class used to subsequently call
 * [com.dalsarel.triptraka.helpers.ApiHelper.accountDelete] method
 * @property permanent Delete the account permanently
 * @property keepMedia Keep media files associated with the account
 * @property comment A message comment/explanation from the user
 * @property reason Reason from user for deleting their account
 * @property callback API [com.dalsarel.triptraka.models.AccountDeleteResponse] callback implementation
 */
internal class AccountDeleteRetry(
    private val retry: Boolean,
    private val helper: ApiHelper,
    private val permanent: Boolean,
    private val keepMedia: Boolean,
    private val comment: String,
    private val reason: String,
    private val callback: (Pair<AccountDeleteResponse, ErrorResponse>?) -> Unit
) : (Pair<AccountDeleteResponse, ErrorResponse>?) -> Unit {
    /**
     * At most one retry happens: the retried call gets retry = true and an AccountDeleteCallback,
     * which never retries.
     */
    override operator fun invoke(delete: Pair<AccountDeleteResponse, ErrorResponse>?) {
        // A null response skips the check and reaches the callback as null.
        delete?.let {
            if (it.second?.code == -32 && !retry) {
                Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling account delete.")

                // The same arguments are resent, and the original callback fires only with the
                // retried call's result. This response is discarded.
                helper.accountDelete(permanent, keepMedia, comment, reason, true, AccountDeleteCallback(callback))

                return
            }
        }

        callback(delete)
    }
}
