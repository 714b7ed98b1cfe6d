/*
 * Groups the selected activity items with cabin, trip and timestamp.
 */
package com.dalsarel.triptraka.models

data class ActivitySelectionSubmitRequest(
    var cabin :  String?,
    var tripId : String?,
    val timeStamp : String?,

    ) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var items : ArrayList<ActivitySelectionItemRequest> = arrayListOf()
}
