/*
 * Syncs the account profile, then loads email recipients only if that sync reported no error. It
 * resumes with the first error found, or null.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

suspend fun DataManager.loadAllUserDataAndReport(
    cont: CancellableContinuation<ErrorResponse?>
) {
    val pair=  syncAccountProfile()
    var error=  pair?.second
    if ( error == null){
        error = initialLoadEmailRecipients()?.second
    }
    cont.resume(error)

}
