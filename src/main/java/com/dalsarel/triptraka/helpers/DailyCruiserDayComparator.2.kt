/*
 * Orders DailyCruiser items by ascending day via compareValues, which would place a null day
 * first.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.DailyCruiser
import kotlin.comparisons.compareValues

internal class DailyCruiserDayComparator : Comparator<DailyCruiser> {
    override fun compare(left: DailyCruiser, right: DailyCruiser): Int {
        return compareValues(left.day, right.day)
    }
}
