/*
 * Callbacks for checking, unchecking or per-guest toggling of a TripActivity at a row, with isAll
 * marking an all-selection.
 */
package com.dalsarel.triptraka.interfaces

import com.dalsarel.triptraka.models.TripActivity

interface OnActivitySelectionResponseListener {
    fun actionSelected(row: Int, isAll: Boolean, activity: TripActivity)

    fun actionUnchecked(row: Int, activity: TripActivity)

    fun actionGuestSelected(row: Int, guestId: String, activity: TripActivity, isSelected: Boolean)
}
