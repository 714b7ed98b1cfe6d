package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AccountDeleteResponse
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a callback through the
 * [com.dalsarel.triptraka.helpers.AccountDeleteRetry] class
 *
 * @property callback API [com.dalsarel.triptraka.models.AccountDeleteResponse] callback implementation
 */
internal class AccountDeleteCallback(
    private val callback: (Pair<AccountDeleteResponse, ErrorResponse>?) -> Unit
) : (Pair<AccountDeleteResponse, ErrorResponse>?) -> Unit {
    /**
     * Forwards the pair unchanged without checking the signature code, so a retried call that
     * fails again ends here and is not retried.
     */
    override operator fun invoke(delete: Pair<AccountDeleteResponse, ErrorResponse>?) = callback(delete)
}
