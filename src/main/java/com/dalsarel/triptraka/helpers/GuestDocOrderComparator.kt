/*
 * Orders GuestDoc items by ascending order via compareValues, which would place a null order
 * first.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.GuestDoc
import kotlin.comparisons.compareValues

internal class GuestDocOrderComparator : Comparator<GuestDoc> {
    override fun compare(left: GuestDoc, right: GuestDoc): Int {
        return compareValues(left.order, right.order)
    }
}
