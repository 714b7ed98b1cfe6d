/*
 * Turns a profile update callback into a resumed coroutine result. An error becomes a failed
 * response with the error's message and code. A successful response starts a profile sync on
 * GlobalScope and resumes with the synced profile. An unsuccessful response resumes without a
 * profile.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.ProfileUpdateResponse
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume

internal class UpdateProfileCallback(
    private val cont: CancellableContinuation<Pair<ProfileUpdateResponse?, AccountProfile?>?>,
    private val manager: BrDataManager
) : (ProfileUpdateResponse?, ErrorResponse?) -> Unit {
    override fun invoke(
        response: ProfileUpdateResponse?,
        error: ErrorResponse?
    ) {
        var data: Pair<ProfileUpdateResponse?, AccountProfile?>? = if (error != null) {
            Pair(ProfileUpdateResponse(false, error.message, error.code), null)
        } else {
            null
        }

        // If there is an error, data is already set, so the response is ignored.
        if (response != null && data == null) {
            if (response.isSuccess!!) {
                GlobalScope.launch {
                    val newData = manager.syncAccountProfile()
                    if (cont.isActive) cont.resume(Pair(response, newData?.first))
                }
                // Returns here because the launched coroutine resumes the continuation once the
                // sync finishes.
                return
            } else {
                data = Pair(response, null)
            }
        }

        if (cont.isActive) cont.resume(data)
    }
}
