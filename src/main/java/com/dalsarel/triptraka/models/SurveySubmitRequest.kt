/*
 * Survey answers to submit for a trip, with items collected after construction.
 */
package com.dalsarel.triptraka.models

data class SurveySubmitRequest(
    var surveyId: String,
    var tripId: String
){
    /**
     * Starts empty and is filled in afterwards, so the item list is left out of the data class
     * equality and copy.
     */
    var items: ArrayList<SurveyItemRequest> = arrayListOf()
}
