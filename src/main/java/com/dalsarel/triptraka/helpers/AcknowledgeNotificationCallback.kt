package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a callback through the
 * [com.dalsarel.triptraka.helpers.AcknowledgeNotificationRetry] class
 *
 * @property callback API callback implementation
 */
internal class AcknowledgeNotificationCallback(
    private val callback: (Any?) -> Unit
) : (Pair<Any?, ErrorResponse>?) -> Unit {
    /**
     * Only the first value reaches the callback. The ErrorResponse is discarded.
     */
    override operator fun invoke(response: Pair<Any?, ErrorResponse>?) = callback(response?.first)
}
