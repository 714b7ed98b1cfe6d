/*
 * Passes the items of an offer-list response to the wrapped callback. A null result passes null,
 * and the error half is ignored.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.ErrorResponse
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.OfferListResponse

internal class GetOffersCallback(private val callback: (List<Offer>?) -> Unit)
    : (Pair<OfferListResponse, ErrorResponse>?) -> Unit {
    override operator fun invoke(result: Pair<OfferListResponse, ErrorResponse>?) {
        callback(result?.first?.items)
    }
}
