/*
 * Pairs trip activities with selection state declared in the body, which data-class equals,
 * hashCode and copy ignore.
 */
package com.dalsarel.triptraka.models

data class ActivityData(
    var activities: List<TripActivity>
) {
    var isExpanded: Boolean = true
    var selectedName: String = ""
    var selectedActivities: ArrayList<ActivitySelectionItemRequest> = arrayListOf()
    var guestList: ArrayList<Guest> = arrayListOf()
}
