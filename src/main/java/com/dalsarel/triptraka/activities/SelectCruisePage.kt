/*
 * Shows the cruise lines fetched from the API in a recycler list and opens ship selection for the
 * one tapped. Setup runs through the base class hooks: iniData sets the title and back button,
 * iniViews binds the list, and setUI starts the fetch.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.CruiseLine

class SelectCruisePage : BrBaseRecyclerActivity() {
    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Select Cruise Line")

        setHasBack(true)
        setPageTitle(getString(R.string.selectcruise_title))
    }

    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById(R.id.recycler_view)
    }

    override fun setUI() {
        super.setUI()
        loadData()
    }

    private fun loadData(){
        showProgress(true)
        Log.i(this, LOG_TAG,"\nGet Cruise Line List")
        brApiHelper.getCruiseLines {
            runOnUiThread {
                showProgress(false)
            }
            // A null result leaves the list empty, while the progress indicator is still hidden
            // above.
            if(it != null) {
                arrayList.addAll(it)
                runOnUiThread {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        if(arrayList[position] is CruiseLine){
            val selectedCruiseLine = arrayList[position] as CruiseLine
            Log.i(this, LOG_TAG,String.format("Selected Cruise Line: %1\$s \n", selectedCruiseLine.name))

            // Only CruiseLine rows navigate, and the id must be non-null or this line throws.
            brNavHelper.gotoSelectShip(selectedCruiseLine.id!!)
        }
    }
}
