/*
 * Finishes account setup for this variant. On the middle steps, the action button checks
 * connectivity off the main thread and then opens the booking-code step or the connect-friends
 * step. On any other step, it marks setup done and goes to the main page. Confirming the skip
 * dialog marks setup done, then loads trips in the background and makes the first trip active
 * before opening the main page. `currentIndex`, `preferences` and `customDialog` come from the
 * parent page.
 */
package com.dalsarel.triptraka.activities

import android.util.Log
import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.DataManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

class BrAccountCreatedPage : AccountCreatedPage() {

    /**
     * Runs in `GlobalScope` so the data call stays off the main thread, and posts navigation back
     * with `runOnUiThread`. It relies on `trips()` returning a non-null, non-empty list; otherwise
     * `!!` or `get(0)` throws inside the coroutine.
     */
    fun loadData(){
        GlobalScope.launch {
            val brDataManager : DataManager = BrDataManager()
            val trips = brDataManager.trips()!!
            preferences.setTripActiveId(trips.get(0).id) // set active ID to first ID of list
            runOnUiThread {
                // Go to main page
                brNavHelper.gotoMainPage()
                finish()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id){
            R.id.btn_action -> {

                if(currentIndex == STEP.STEP2.ordinal){
                    // `isPingConnected().get()` blocks, so it runs inside `doAsync`; when it
                    // reports no connection, nothing happens and the user stays on this step.
                    doAsync{
                        val connected = isPingConnected().get()
                        runOnUiThread{
                            if(connected) brNavHelper.gotoActivity(BookingCodePage::class.java)
                        }
                    }
                }else if(currentIndex == STEP.STEP3.ordinal){
                    doAsync {
                        val connected = isPingConnected().get()
                        runOnUiThread {
                            if (connected) brNavHelper.gotoActivity(ConnectFamilyFriendsPage::class.java)
                        }
                    }
                }else{
                    // Every step other than STEP2 and STEP3 is treated as the last one, so the
                    // sync and the DONE index are written before leaving.
                    tokenSyncComplete()
                    preferences.setAccountCreatedIndex(STEP.DONE.ordinal)
                    brNavHelper.gotoMainPage()
                    finish()
                }
            }

            R.id.btn_skip ->showDialog()

            R.id.btn_confirm -> {
                Log.i(pageTitle, "Skipped adding social emails. Proceed to Main Page")

                tokenSyncComplete()

                // Load default trip
                this.loadData()

                //force finish dialog & account creation
                preferences.setAccountCreatedIndex(STEP.DONE.ordinal)
                customDialog!!.dismiss()
            }

            R.id.btn_toolbar_action -> brNavHelper.logout(this)
        }
    }
}
