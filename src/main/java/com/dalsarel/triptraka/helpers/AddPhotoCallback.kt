package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AddPhotoResponse
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a second callback through the
 * [com.dalsarel.triptraka.helpers.AddPhotoTask] class
 *
 * @property callback API [com.dalsarel.triptraka.models.AddPhotoResponse] callback implementation
 */
internal class AddPhotoCallback(
    private val callback: (AddPhotoResponse?) -> Unit
) : (Pair<AddPhotoResponse, ErrorResponse>?) -> Unit {
    /**
     * Only the AddPhotoResponse is forwarded. Any ErrorResponse is lost, and a null pair yields a
     * null argument.
     */
    override operator fun invoke(response: Pair<AddPhotoResponse, ErrorResponse>?) = callback(response?.first)
}
