/*
 * Orders trip activities ascending by their order value, using compareValues on the two order
 * fields.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.models.TripActivity

/**
 * Compares 2 activities by order.
 */
class ActivityOrderComparator : Comparator<TripActivity> {
    override fun compare(o1: TripActivity, o2: TripActivity): Int {
        return compareValues(o1.order, o2.order)
    }
}
