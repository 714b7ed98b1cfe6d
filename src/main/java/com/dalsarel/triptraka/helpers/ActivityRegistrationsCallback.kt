/*
 * Bridges a callback-style registrations reply into a suspended coroutine: items returned are
 * appended to the caller's shared list, and the waiting continuation resumes with that list and
 * the shared lost-message flag.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ActivityRegistrationsResponse
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class ActivityRegistrationsCallback(
    private val results: Ref.ObjectRef<ArrayList<ActivityRegistrationsResponse>>,
    private val manager: BrDataManager,
    private val cont: CancellableContinuation<Pair<ArrayList<ActivityRegistrationsResponse>, Boolean>>,
    private val showLostMessage: Ref.BooleanRef
) : (List<ActivityRegistrationsResponse>?) -> Unit {
    override fun invoke(response: List<ActivityRegistrationsResponse>?) {
        // A null response adds nothing, so the caller still gets whatever the list already held.
        response?.let {
            results.element.addAll(it)
            Log.d(manager.context, "ActivitySelection", "Found registrations from api ${results.element.size} items")
        }
        if (cont.isActive) {
            cont.resume(Pair(results.element, showLostMessage.element))
        }
    }
}
