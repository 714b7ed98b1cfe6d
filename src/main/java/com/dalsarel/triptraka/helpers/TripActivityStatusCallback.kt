/*
 * Adapts an ActivitySelectionsStatus callback: invoke passes the pair's first element, or null for
 * a null pair, and drops the ErrorResponse.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ActivitySelectionsStatus
import com.dalsarel.triptraka.models.ErrorResponse

internal class TripActivityStatusCallback(private val callback: (data: ActivitySelectionsStatus?) -> Unit) :
    ((Pair<ActivitySelectionsStatus, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<ActivitySelectionsStatus, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
