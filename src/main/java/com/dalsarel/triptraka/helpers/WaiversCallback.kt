/*
 * Hands the ArrayList of WaiverResponse to the callback as a List, or null for a null pair; the
 * ErrorResponse is not passed on.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.WaiverResponse

internal class WaiversCallback(private val callback: ((data: List<WaiverResponse>?) -> Unit)) :
    ((Pair<ArrayList<WaiverResponse>, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<ArrayList<WaiverResponse>, ErrorResponse?>?) {
        this.callback(p1?.first)
    }
}
