/*
 * Single callback receiving a survey response string together with its row index.
 */
package com.dalsarel.triptraka.interfaces

interface OnSurveyResponseListener {
    fun addedResponse(row: Int, response: String)
}
