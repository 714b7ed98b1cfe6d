/*
 * Replaces a trip's stored feature buttons with those parsed from a JSON reply, deleting the old
 * set first and saving each parsed feature with dont_show reset to false.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.FeatureButtonData
import org.json.JSONObject

class TripAppFeaturesCallback (
    private val manager: BrDataManager,
    private val tripId: String
        ) : (JSONObject?) -> Unit {
    override fun invoke(p1: JSONObject?) {
        // A null reply leaves the stored features untouched.
        p1?.let { it ->
            /**
             * Update trip features
             */
            FeatureRepository(manager.context).deleteFeatures(tripId)
            FeatureButtonData(it, tripId).featureList.forEach {
                it.dont_show = false
                FeatureRepository(manager.context).storefeatureButtonData(it)
            }
        }
    }
}
