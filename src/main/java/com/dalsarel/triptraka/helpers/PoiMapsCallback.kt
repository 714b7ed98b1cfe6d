/*
 * Syncs stored POI maps with a fresh response. Every returned map is saved under the given POI
 * key, and any map in the holder's current list whose id is absent from the response is deleted.
 * The holder is then set to the response, and the waiting caller resumes with it.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.POIMapResult
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class PoiMapsCallback(
    private val results: Ref.ObjectRef<List<POIMapResult>?>,
    private val poiKey: String,
    private val manager: BrDataManager,
    private val cont: CancellableContinuation<List<POIMapResult>?>
) : (List<POIMapResult>?) -> Unit {
    override fun invoke(response: List<POIMapResult>?) {
        response?.let { resp ->
            val responseIds = resp.map { it.id }
            // Example: holder ids [a, b] and response ids [b, c] save b and c, then delete a.
            val toDelete = mutableListOf<POIMapResult>()
            // Stored maps that are no longer in the response get removed
            results.element!!.forEach { result ->
                if (!responseIds.contains(result.id)) {
                    toDelete.add(result)
                }
            }
            // Saves come before deletes; the ids to delete were all collected from the old list
            // before anything changed.
            response.forEach { result ->
                result.poiKey = poiKey
                BrTripRepository(manager.context).storePOIMap(result)
            }
            toDelete.forEach {
                BrTripRepository(manager.context).deletePOIMap(it.id!!)
            }
            results.element = response
        }
        // A null response skips the sync, and the caller resumes with the unchanged list.
        if (cont.isActive) {
            cont.resume(results.element)
        }
    }
}
