/*
 * Shows a fixed set of six overview pages, each an image with text, as swipeable fragments with a
 * page indicator. iniData builds the fragment list through iniOverviewData and wraps it in the
 * pager adapter. iniViews then attaches that adapter to the ViewPager. setUI sizes the indicator
 * from the same list and registers this activity as the page listener, so each page selection is
 * forwarded to the indicator. Subclasses may override iniOverviewData to supply other pages, as
 * long as they fill fragments.
 */
package com.dalsarel.triptraka.activities

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.FragmentViewPagerAdapter
import com.dalsarel.triptraka.fragments.OverviewFragment
import com.dalsarel.triptraka.models.Overview
import com.rd.PageIndicatorView

import java.util.ArrayList

open class OverviewPage : BrBaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Null until iniOverviewData runs. The adapter and setUI both read it with it assumed
     * non-null, so an override must assign it.
     */
    var fragments: ArrayList<Fragment>? = null
    private lateinit var fragmentPagerAdapter: FragmentViewPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var pageIndicatorView: PageIndicatorView

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Overview")

        hasBack = true
        pageTitle = "OVERVIEW"

        iniOverviewData()

        // Created in iniData because iniViews assigns it to the pager before setUI runs.
        fragmentPagerAdapter = FragmentViewPagerAdapter(supportFragmentManager, fragments)
    }

    open fun iniOverviewData() {
        fragments = ArrayList()

        val overviewList = listOf(
            Overview(R.drawable.overview_1, getString(R.string.overview_1)),
            Overview(R.drawable.overview_2, getString(R.string.overview_2)),
            Overview(R.drawable.overview_3, getString(R.string.overview_3)),
            Overview(R.drawable.overview_4, getString(R.string.overview_4)),
            Overview(R.drawable.overview_5, getString(R.string.overview_5)),
            Overview(R.drawable.overview_6, getString(R.string.overview_6))
        )

        for (overview in overviewList) {
            fragments!!.add(OverviewFragment.newInstance(overview))
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_overview
    }

    override fun iniViews() {
        super.iniViews()

        viewPager = findViewById<ViewPager>(R.id.pager_overview)
        pageIndicatorView = findViewById(R.id.page_ind_view)

        viewPager.adapter = fragmentPagerAdapter
    }

    override fun setUI() {
        super.setUI()

        // The dot count follows the list size: 6 for the default list.
        pageIndicatorView.setCount(fragments!!.size)
        viewPager.setOnPageChangeListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Only selection events reach the indicator; the two scroll callbacks above do nothing.
     */
    override fun onPageSelected(position: Int) {
        pageIndicatorView.onPageSelected(position)
    }
}
