/*
 * Presents three swipeable info slides, each an OverviewFragment built from a drawable and a
 * string, with a dot indicator that follows the pager. The lifecycle order matters because each
 * step uses fields set by the one before. iniData builds the fragment list and adapter. iniViews
 * finds the pager and indicator and attaches the adapter. setUI then sizes the indicator from the
 * fragment count and registers this activity for page changes.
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

class FindOutMorePage : BrBaseActivity(),ViewPager.OnPageChangeListener{
    private lateinit var viewPager: ViewPager
    private lateinit var pageIndicatorView: PageIndicatorView
    private lateinit var fragmentPagerAdapter : FragmentViewPagerAdapter
    private lateinit var fragments : ArrayList<Fragment>

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Find Out More")
        setHasBack(true)
        pageTitle = getString(R.string.sharingmycruise_title)
        fragments = arrayListOf(
                OverviewFragment.newInstance(Overview(R.drawable.shareinfo_1,getString(R.string.find_out_more_1))),
                OverviewFragment.newInstance(Overview(R.drawable.shareinfo_2,getString(R.string.find_out_more_2))),
                OverviewFragment.newInstance(Overview(R.drawable.shareinfo_3,getString(R.string.find_out_more_3)))
        )
        fragmentPagerAdapter =  FragmentViewPagerAdapter(supportFragmentManager,fragments)
    }

    override fun iniViews() {
        super.iniViews()
        viewPager = findViewById(R.id.pager_overview)
        pageIndicatorView = findViewById(R.id.page_ind_view)
        viewPager.adapter = fragmentPagerAdapter
    }

    override fun setUI() {
        super.setUI()
        // The count comes from the same list the adapter pages through, so a slide added in
        // iniData also adds a dot.
        pageIndicatorView.count = fragments.size
        viewPager.setOnPageChangeListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * This layout must contain the pager_overview and page_ind_view views that iniViews looks up.
     */
    override fun contentLayoutResource(): Int {
        return R.layout.content_overview
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Only page selection moves the indicator, because the scroll callbacks are empty.
        pageIndicatorView.onPageSelected(position)
    }
}
