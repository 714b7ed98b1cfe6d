/*
 * Forwards the whole pair unchanged, so the callback sees both the ActivitySelectionSubmitResponse
 * and any ErrorResponse, and gets null when no pair arrives.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ActivitySelectionSubmitResponse
import com.dalsarel.triptraka.models.ErrorResponse

internal class SubmitActivitySelectionCallback(private val callback: ((data: Pair<ActivitySelectionSubmitResponse, ErrorResponse?>?) -> Unit)) :
    ((Pair<ActivitySelectionSubmitResponse, ErrorResponse?>?) -> Unit) {
    override fun invoke(p1: Pair<ActivitySelectionSubmitResponse, ErrorResponse?>?) {
        this.callback(p1)
    }
}
