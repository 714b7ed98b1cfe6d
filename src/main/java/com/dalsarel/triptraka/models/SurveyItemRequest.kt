/*
 * Pairs an item id with a value; both are non-null strings.
 */
package com.dalsarel.triptraka.models

data class SurveyItemRequest(
    var itemId : String,
    var value: String
)
