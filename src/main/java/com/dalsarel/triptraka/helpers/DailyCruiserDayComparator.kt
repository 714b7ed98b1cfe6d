/*
 * Orders DailyCruiser entries by ascending day; compareValues places a null day first.
 */
package com.dalsarel.triptraka.helpers

import com.dalsarel.triptraka.models.DailyCruiser

class DailyCruiserDayComparator : Comparator<DailyCruiser> {
    override fun compare(o1: DailyCruiser, o2: DailyCruiser): Int {
        return compareValues(o1.day, o2.day)
    }
}
