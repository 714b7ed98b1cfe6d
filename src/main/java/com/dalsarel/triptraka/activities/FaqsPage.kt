/*
 * Shows a back-enabled list of FAQ entries. setUI starts loadData, which fetches the entries off
 * the main thread and refills the inherited list and adapter. Tapping a row flips that entry's
 * expanded flag and redraws the whole list.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.Faqs
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FaqsPage :BrBaseRecyclerActivity(){

    override fun iniData(){
        super.iniData()
        setAnalyticsScreenName("Faqs")
        setHasBack(true)
        pageTitle = getString(R.string.faqs_title)
    }

    override fun setUI(){
        super.setUI()
        loadData()
    }

    private fun loadData(){
        GlobalScope.launch {
            val data = BrDataManager().faqs()
            // The list is refilled and the adapter notified on the main thread.
            runOnUiThread{
                arrayList.clear()
                // A null result leaves the list empty instead of failing.
                arrayList.addAll(data ?: emptyList())
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        // The cast relies on the list holding only Faqs items, which loadData supplies.
        val faqs = arrayList[position] as Faqs
        faqs.isExpand = !faqs.isExpand
        adapter.notifyDataSetChanged()
    }
}
