package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AddCruiseResponse
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a callback through the
 * [com.dalsarel.triptraka.helpers.AddCruiseRetry] class
 *
 * @property callback API [com.dalsarel.triptraka.models.AddCruiseResponse] callback implementation
 */
internal class AddCruiseCallback(
    private val callback: (Pair<AddCruiseResponse, ErrorResponse>?) -> Unit
) : (Pair<AddCruiseResponse, ErrorResponse>?) -> Unit {
    /**
     * Passes the whole pair through unchanged, so the caller still sees the ErrorResponse and any
     * code it carries.
     */
    override operator fun invoke(response: Pair<AddCruiseResponse, ErrorResponse>?) = callback(response)
}
