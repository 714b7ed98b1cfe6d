/*
 * Wraps a mutable list of activity registration responses in one object.
 */
package com.dalsarel.triptraka.models

data class ActivityRegistrationDataList(
    var list: ArrayList<ActivityRegistrationsResponse>
)
