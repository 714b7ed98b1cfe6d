package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.ProfileUpdateResponse

/**
 * Class used to provide a callback through the
 * [com.dalsarel.triptraka.helpers.AccountProfileUpdateRetry] class
 *
 * @property callback API [com.dalsarel.triptraka.models.ProfileUpdateResponse] callback implementation
 */
internal class AccountProfileUpdateCallback(
    private val callback: (ProfileUpdateResponse?, ErrorResponse?) -> Unit
) : (ProfileUpdateResponse?, ErrorResponse?) -> Unit {
    /**
     * Takes the response and error as two arguments, matching what AccountProfileUpdateRetry
     * passes after splitting its pair. Both are forwarded unchanged.
     */
    override operator fun invoke(update: ProfileUpdateResponse?, error: ErrorResponse?) = callback(update, error)
}
