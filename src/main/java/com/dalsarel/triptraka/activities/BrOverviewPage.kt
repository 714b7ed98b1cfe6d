/*
 * Adds one more OverviewFragment, built from the overview_7 image and text, after the pages the
 * base overview already sets up.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.fragments.OverviewFragment
import com.dalsarel.triptraka.models.Overview

class BrOverviewPage : OverviewPage() {
    override fun iniOverviewData() {
        super.iniOverviewData()

        fragments!!.add(OverviewFragment.newInstance(Overview(R.drawable.overview_7, getString(R.string.overview_7))))
    }
}
