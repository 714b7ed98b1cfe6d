/*
 * Service whose constructor sets its tag to "S_Trip" and which offers an open trip check that does
 * nothing unless overridden.
 */
package com.dalsarel.triptraka.services

import android.content.Context

import com.dalsarel.triptraka.models.FeatureButtonItem

open class TtTripService(context: Context) : TtServiceBase(context) {

    init {
        tag = "S_Trip"
    }

    open fun checkNewTripInfo(tripId: String, feature: FeatureButtonItem) {
    }
}
