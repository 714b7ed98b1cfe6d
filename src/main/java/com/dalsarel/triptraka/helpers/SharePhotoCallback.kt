package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AddPhotoResponse
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a third callback through the
 * [com.dalsarel.triptraka.helpers.AddPhotoTask] class
 *
 * @property callback API [com.dalsarel.triptraka.models.AddPhotoResponse] callback implementation
 */
internal class SharePhotoCallback(
    private val callback: (AddPhotoResponse?) -> Unit
) : (Pair<AddPhotoResponse, ErrorResponse>?) -> Unit {
    /**
     * Passes on the first value alone. The ErrorResponse never reaches the callback, and a null
     * pair becomes null.
     */
    override operator fun invoke(response: Pair<AddPhotoResponse, ErrorResponse>?) = callback(response?.first)
}
