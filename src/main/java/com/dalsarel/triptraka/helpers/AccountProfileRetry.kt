package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to retry [com.dalsarel.triptraka.helpers.ApiHelper.accountProfile] if an invalid signature code is received.
 *
 * @property retry Whether the API call has already been retried; if not, it is retried once on response code -32
 * @property helper [com.dalsarel.triptraka.helpers.ApiHelper] class used to subsequently call
 * [com.dalsarel.triptraka.helpers.ApiHelper.accountProfile] method
 * @property callback API [com.dalsarel.triptraka.models.AccountProfile] callback implementation
 */
internal class AccountProfileRetry(
    private val retry: Boolean,
    private val helper: ApiHelper,
    private val callback: (Pair<AccountProfile, ErrorResponse>?) -> Unit
) : (Pair<AccountProfile, ErrorResponse>?) -> Unit {
    override operator fun invoke(account: Pair<AccountProfile, ErrorResponse>?) {
        account?.let {
            // A -32 code triggers a retry only when this instance was not itself created for a
            // retry.
            if (it.second?.code == -32 && !retry) {
                Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling account profile.")

                // Passing true marks the new call as a retry, and AccountProfileCallback forwards
                // its result without another check.
                helper.accountProfile(true, AccountProfileCallback(callback))

                return
            }
        }

        // Reached for a null response, for any other code, or when the call was already retried.
        callback(account)
    }
}
