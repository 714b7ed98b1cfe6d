/*
 * Stores each waiver the server returns under tripId, deletes local waivers missing from that
 * reply, then makes the reply the shared list. It then resumes the waiting coroutine with the
 * list. A null reply leaves the local waivers and the list unchanged, so the coroutine gets the
 * earlier list.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.WaiverResponse
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

internal class WaiversSyncCallback(
    private val list: Ref.ObjectRef<List<WaiverResponse>>,
    private val tripId: String,
    private val manager: BrDataManager,
    private val cont: CancellableContinuation<List<WaiverResponse>?>
) : (List<WaiverResponse>?) -> Unit {
    override fun invoke(wavs: List<WaiverResponse>?) {
        if (wavs != null) {
            val updateIds = wavs.map { it.waiverId }
            // Taken before list.element is replaced, so it holds local waivers whose id the server
            // no longer sends.
            val dbUpdateList = list.element.filter {
                !updateIds.contains(it.waiverId)
            }

            for (waiver in wavs) {
                waiver.tripId = tripId
                val repo = BrTripRepository(manager.context)
                repo.storeWaiver(waiver, tripId)
            }

            // If for any reason a waiver was deleted from the web, it should be removed locally
            for (waiver in dbUpdateList) {
                val repo = BrTripRepository(manager.context)
                repo.deleteWaiver(waiver.waiverId!!, tripId)
            }
            list.element = wavs
        }
        // Skips the resume when the coroutine was cancelled or already resumed.
        if (cont.isActive) cont.resume(list.element)
    }
}
