package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a callback through the
 * [com.dalsarel.triptraka.helpers.AccountStatusRetry] class
 *
 * @property callback API [com.dalsarel.triptraka.models.AccountStatus] callback implementation
 */
internal class AccountStatusCallback(
    private val callback: (Pair<AccountStatus, ErrorResponse>?) -> Unit
) : (Pair<AccountStatus, ErrorResponse>?) -> Unit {
    /**
     * Forwards the pair unchanged, including null and any error code. No signature-code check is
     * made here.
     */
    override operator fun invoke(account: Pair<AccountStatus, ErrorResponse>?) = callback(account)
}
