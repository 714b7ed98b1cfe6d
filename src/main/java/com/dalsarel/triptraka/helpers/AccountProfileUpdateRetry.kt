package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.ProfileUpdateResponse

/**
 * Class used to retry [com.dalsarel.triptraka.helpers.ApiHelper.accountProfileUpdate] if an invalid signature code is received.
 *
 * @property retry Whether the API call has already been retried; if not, it is retried once on response code -32
 * @property helper [com.dalsarel.triptraka.helpers.ApiHelper] class used to subsequently call
 * [com.dalsarel.triptraka.helpers.ApiHelper.accountProfileUpdate] method
 * @property firstName First name associated with user account
 * @property lastName Last name associated with user account
 * @property email Email address associated with user account
 * @property callback API [com.dalsarel.triptraka.models.ProfileUpdateResponse] callback implementation
 */
internal class AccountProfileUpdateRetry(
    private val retry: Boolean,
    private val helper: ApiHelper,
    private val firstName: String,
    private val lastName: String,
    private val email: String,
    private val callback: (ProfileUpdateResponse?, ErrorResponse?) -> Unit
) : (Pair<ProfileUpdateResponse?, ErrorResponse?>?) -> Unit {
    /**
     * Both halves of this pair are nullable, and the callback receives them as separate arguments
     * rather than as a pair.
     */
    override operator fun invoke(update: Pair<ProfileUpdateResponse?, ErrorResponse?>?) {
        update?.let {
            if (it.second?.code == -32 && !retry) {
                Log.d(helper.context, helper.tag, "Invalid Signature. Retry calling account profile update.")

                // The same names and email are resent with retry set to true, so this response is
                // discarded and no more than one retry occurs.
                helper.accountProfileUpdate(
                    firstName,
                    lastName,
                    email,
                    true,
                    AccountProfileUpdateCallback(callback)
                )

                return
            }
        }

        // A null pair reaches the callback as (null, null).
        callback(update?.first, update?.second)
    }
}
