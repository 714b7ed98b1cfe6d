package com.dalsarel.triptraka.models

import android.content.Context

import com.dalsarel.triptraka.helpers.BrPreferences

class RatingPreference {
    var isRatingDialogShown = false

    var cruiseIdsShown: String = ""

    var itineraryMapOpenedCount = 0

    var photoUploadCount = 0

    var dailyCruiserOpenedCount = 0

    fun isRateNeedShow (context: Context): Boolean {
        val preference = BrPreferences(context)
        // No prompt once shown, or when the active trip id is one of the comma-separated cruiseIdsShown.
        // tripActiveId!! throws if no id is stored.
        if (!isRatingDialogShown && !cruiseIdsShown.split(",").contains(preference.tripActiveId!!)) {
            // Any single threshold is enough: 5 map opens, 3 uploads, or 2 daily opens.
            if (itineraryMapOpenedCount >= 5) return true
            if (photoUploadCount >= 3) return true
            if (dailyCruiserOpenedCount >= 2) return true
        }
        return false
    }

    /**
     * Clears only the counters. The shown flag and cruise ids are kept, and the whole object is
     * saved.
     */
    fun reset(context: Context) {
        itineraryMapOpenedCount = 0
        photoUploadCount = 0
        dailyCruiserOpenedCount = 0

        val preference = BrPreferences(context)
        preference.ratingPreference = this
    }
}
