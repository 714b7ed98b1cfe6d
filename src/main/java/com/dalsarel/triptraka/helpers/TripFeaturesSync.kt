/*
 * Saves the feature buttons parsed from a fetched trip JSON, loads each survey they reference, and
 * then resumes the waiting coroutine with the trip's button list read back from storage. A null
 * JSON resumes with null straight away. The store call is followed by get() before any surveys
 * load, so the later read runs after it.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.FeatureButtonData
import com.dalsarel.triptraka.models.FeatureButtonItem
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class TripFeaturesSync(
    private val json: JSONObject?,
    private val manager: BrDataManager,
    private val tripId: String,
    private val list: Ref.ObjectRef<List<FeatureButtonItem>>,
    private val cont: CancellableContinuation<List<FeatureButtonItem>?>
) {
    suspend operator fun invoke() {
        if (json == null) {
            // Resumes only while the continuation is still active, for example not after it has
            // been cancelled.
            if (cont.isActive) cont.resume(null)
            return
        }
        Log.d(manager.context, "FeatureRepo", "Successfully fetched trip app features from the api")
        val featureButtonData = FeatureButtonData(json, tripId)
        val repo = FeatureRepository(manager.context)
        repo.storefeaturesButtonData(tripId, featureButtonData.featureList).get()

        var success = false
        for (feature in featureButtonData.featureList) {
            // Features without a survey id are skipped. A failed survey load is only logged, so
            // the sync carries on.
            if (feature.surveyId.isNullOrEmpty()) continue
            val res = manager.surveyQuestionnaires(feature.surveyId!!, tripId)
            if (res == null) {
                Log.i(manager.context, "Survey", "Failed to load the survey from api. Continue syncing trip")
            }
        }

        val updateList = FeatureRepository(manager.context).getAllFeaturebutton(tripId)
        // The list is also stored in the shared ObjectRef, so the caller can read it.
        list.element = updateList
        if (cont.isActive) {
            if (success) cont.resume(null) else cont.resume(list.element)
        }
    }
}
