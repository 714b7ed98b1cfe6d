package com.dalsarel.triptraka.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages over the caller's own list, so fragments the caller adds later show up after
 * notifyDataSetChanged(). A null list gives no pages.
 */
class FragmentViewPagerAdapter(fragmentManager: FragmentManager, private val fragments: ArrayList<Fragment>?) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment = fragments!![position]

    override fun getCount(): Int = fragments?.size ?: 0
}
