/*
 * Lists departure dates for a ship passed in by intent and lets the user add one as a trip.
 * Tapping a date stores it and opens a confirmation dialog. The dialog's confirm button reaches
 * onClick, which dismisses the dialog and calls validateTrip. validateTrip first checks the local
 * trip repository, then asks BrDataManager to add the trip in a coroutine. On success it marks the
 * trip active and navigates on the UI thread. A date must be tapped before confirm, because
 * customDialog and selectedTripId are set only there.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.CruiseShip
import com.dalsarel.triptraka.models.DepartureDate
import com.dalsarel.triptraka.widgets.CustomDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelectDeparturePage : BrBaseRecyclerActivity() {

    private var cruiseShip: CruiseShip? = null
    private var customDialog: CustomDialog? = null
    private var departureDateSelected: DepartureDate? = null
    private var selectedTripId: String? = null

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Select Departure Date")

        setHasBack(true)
        setPageTitle(getString(R.string.selectembarkation_title))

        // The caller supplies this under the key extra_ship, and loadData dereferences it with !!,
        // so a missing extra throws there.
        cruiseShip = intent.getParcelableExtra("extra_ship")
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
        Log.i(this, LOG_TAG, String.format("Get departude dates %1\$s of \n", cruiseShip!!.name))
        GlobalScope.launch {
            val response = brApiHelper.getDepartureDates(cruiseShip!!.id!!)

            runOnUiThread {
                showProgress(false)
            }

            // A null response shows neither the empty state nor any rows, and only the progress
            // indicator is cleared.
            if(response != null) {
                if(response.isEmpty()){
                    runOnUiThread {
                        showNoResult(true)
                    }
                }else {
                    runOnUiThread {
                        // The list change and the adapter notify happen together on the UI thread.
                        arrayList.addAll(response)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        if(arrayList[position] is DepartureDate){
            departureDateSelected = arrayList[position] as DepartureDate

            selectedTripId = departureDateSelected!!.id!!

            Log.i(this, LOG_TAG, String.format("Departure Date Selected %1\$s \n", departureDateSelected!!.name))

            // The returned dialog is kept so onClick can dismiss it when the confirm button is
            // pressed.
            customDialog = showAlertQuestion(departureDateSelected!!.departureDateReadable, departureDateSelected!!.description ?: "", getString(R.string.selectembarkation_dialog_addcruise_message))
        }
    }

    private fun validateTrip(){
        Log.i(this, LOG_TAG, String.format("Validate the Trip \n"))

        val dbHelper = TripRepository(this)

        val trip = dbHelper.find(selectedTripId!!).get()

        // A trip already stored locally under this id stops here with an alert, so the same
        // departure is not added twice.
        if(trip != null){
            showLoadingMain(false)
            showAlert(getString(R.string.br_bookingnumber_dialog_error_cruiseavailable_message), "")
            return
        }

        showLoadingMain(true)

        Log.i(this, LOG_TAG, String.format("Adding Trip to List Request \n"))

        GlobalScope.launch {
            val trip = BrDataManager().addTrip(selectedTripId!!)

            if(trip != null){
                Log.i(MainApplication.appContext(),
                    LOG_TAG, String.format("Trip Added"))

                // Flags the home page to reload and queues a message for it before navigating
                // there.
                getMainApplication().setHomeNeedsReload(true)
                getMainApplication().setMessageInMainPage(getString(R.string.accountcreated_title_step3))

                runOnUiThread {
                    preferences.setTripActiveId(selectedTripId!!)
                    showLoadingMain(false)

                    // Users who haven't finished account setup continue there first
                    val pref = preferences.getAccountCreatedIndex()
                    // The main page is reached only when the stored account step equals DONE's
                    // ordinal, and any other or missing value goes to account setup.
                    if(pref != null && pref == AccountCreatedPage.STEP.DONE.ordinal) {
                        brNavHelper.gotoMainPage()
                    } else {
                        brNavHelper.gotoAccountCreated()
                    }
                }
            }else{
                runOnUiThread {
                    showLoadingMain(false)
                    showAlert("Something went wrong", "")
                }
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)

        if(v.id == R.id.btn_confirm) {
            customDialog!!.dismiss()
            validateTrip()
        }
    }
}
