/*
 * Wraps the offer list that Gson reads from the Items key.
 */
package com.dalsarel.triptraka.models

import com.google.gson.annotations.SerializedName

data class OfferListResponse(
    @SerializedName("Items")
    val items: List<Offer>
)
