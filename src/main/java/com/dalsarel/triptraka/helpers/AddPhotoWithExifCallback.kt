package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.AddPhotoResponse
import com.dalsarel.triptraka.models.ErrorResponse

/**
 * Class used to provide a first callback through the
 * [com.dalsarel.triptraka.helpers.AddPhotoTask] class
 *
 * @property callback API [com.dalsarel.triptraka.models.AddPhotoResponse] callback implementation
 */
internal class AddPhotoWithExifCallback(
    private val callback: (AddPhotoResponse?) -> Unit
) : (Pair<AddPhotoResponse, ErrorResponse>?) -> Unit {
    /**
     * Hands on only the AddPhotoResponse. The ErrorResponse is dropped, and a null pair gives the
     * callback null.
     */
    override operator fun invoke(response: Pair<AddPhotoResponse, ErrorResponse>?) = callback(response?.first)
}
