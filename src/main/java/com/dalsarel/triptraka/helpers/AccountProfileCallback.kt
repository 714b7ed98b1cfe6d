package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a callback through the
 * [com.dalsarel.triptraka.helpers.AccountProfileRetry] class
 *
 * @property callback API [com.dalsarel.triptraka.models.AccountProfile] callback implementation
 */
internal class AccountProfileCallback(
    private val callback: (Pair<AccountProfile, ErrorResponse>?) -> Unit
) : (Pair<AccountProfile, ErrorResponse>?) -> Unit {
    /**
     * Passes the result through unchanged and never retries, so a second -32 from a retried call
     * reaches the caller.
     */
    override operator fun invoke(account: Pair<AccountProfile, ErrorResponse>?) = callback(account)
}
