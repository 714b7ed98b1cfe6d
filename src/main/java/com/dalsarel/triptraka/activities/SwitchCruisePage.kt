/*
 * Lists the user's trips as a future section and a past section, and lets the user switch the
 * active trip or delete one. setUI loads all trips from BrTripRepository, splits and sorts them,
 * and fills arrayList with header strings and Trip rows. A row click stores selectedTrip and then
 * switches the active trip in preferences (first syncing trip data if it is flagged incomplete),
 * or opens a delete confirmation. The confirmation reaches checkCruiseDelete through onClick,
 * which checks the trip before deleteCruise calls the server. featureContent arrives
 * asynchronously and only overrides dialog texts once loaded.
 */
package com.dalsarel.triptraka.activities

import android.view.View

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.FeaturesContent
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.CustomDialog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync

open class SwitchCruisePage: BrBaseRecyclerActivity() {

    /**
     * Read from preferences in iniData and compared on click, so picking the trip that is already
     * active just closes the page.
     */
    var activeTripId: String? = null

    /**
     * Both lists outlive setUI, because the delete path counts them and picks the new active trip
     * from them.
     */
    private val pastTrips = arrayListOf<Trip>()
    private val futureTrips = arrayListOf<Trip>()

    /**
     * Set on each Trip row click; the delete path dereferences it with !!, so a confirmation must
     * follow a click on a trip.
     */
    var selectedTrip: Trip? = null

    /**
     * Kept so checkCruiseDelete can dismiss the confirmation before validating.
     */
    private var customDialog: CustomDialog? = null

    /**
     * Null until the coroutine in setUI finishes, so dialogs fall back to string resources.
     */
    var featureContent: FeaturesContent?= null

    override fun iniData() {
        super.iniData()
        analyticsScreenName = "Switch Cruise"
        hasBack = true
        pageTitle = getString(R.string.switchcruise_title)
        activeTripId = preferences.tripActiveId
    }

    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById(R.id.recycler_view)
    }

    override fun setUI() {
        super.setUI()
        // Launched without waiting, so the trip list below is built while this loads.
        GlobalScope.launch {
            featureContent = BrDataManager().featureContent(true)
        }

        val trips = BrTripRepository(this@SwitchCruisePage).findAll()

        for(trip in trips){
            // A value of 0 still counts as future, while -1 goes to past.
            if(trip.daysEndDifference >= 0){
                futureTrips.add(trip)
            }else{
                pastTrips.add(trip)
            }
        }

        // Comparing o2 to o1 sorts descending, so daysStartDifference values 10, -3 and 5 end up
        // as 10, 5, -3.
        pastTrips.sortWith(kotlin.Comparator { o1, o2 -> o2.daysStartDifference.compareTo(o1.daysStartDifference) })
        futureTrips.sortWith(kotlin.Comparator { o1, o2 -> o2.daysStartDifference.compareTo(o1.daysStartDifference) })

        // A header is added only when its section has trips, which leaves arrayList holding both
        // String and Trip rows.
        if(futureTrips.isNotEmpty()) arrayList.add(getString(R.string.switchcruise_header_futuretrips))
        arrayList.addAll(futureTrips)

        if(pastTrips.isNotEmpty()) arrayList.add(getString(R.string.switchcruise_header_pasttrips))
        arrayList.addAll(pastTrips)
    }

    override fun onItemClickListener(view: View, position: Int) {
        // Header rows are Strings and ignore clicks.
        if(arrayList[position] is Trip) {
            this.selectedTrip = arrayList[position] as Trip

            // Only a trip whose data is known to be incomplete is synchronized first
            if (selectedTrip?.isLoadCompleted != false) {
                // The row's delete button shares this listener, so the view id tells deletion
                // apart from selection.
                if (view.id == R.id.btn_delete) {

                    // A non-empty server message wins, which is why the !! below cannot fail.
                    val dialogMessage = if(featureContent?.tourConfirmDeletionMessage.isNullOrEmpty().not()){
                        featureContent!!.tourConfirmDeletionMessage!!
                    }else{
                        getString(R.string.switchcruise_dialog_delete_message)
                    }

                    // onClick treats btn_confirm as the confirmation and runs checkCruiseDelete.
                    customDialog = showAlertQuestion(
                            getString(R.string.switchcruise_dialog_delete_title),
                            dialogMessage,
                            ""
                    )
                } else {
                    val tripId = (arrayList[position] as Trip).component1()
                    // Reselecting the active trip finishes without setting the reload flag or
                    // calling switchCruised.
                    if (activeTripId != tripId) {
                        preferences.tripActiveId = tripId
                        mainApplication.homeNeedsReload = true
                        switchCruised()
                        finish()
                    } else {
                        finish()
                    }
                }
            } else {
                // The ping result is awaited with get() on a background thread, then handled on
                // the UI thread.
                doAsync {
                    val isNetworkConnected: Boolean = isPingConnected().get()
                    runOnUiThread {
                        // With no connection no branch runs, so the active trip stays unchanged.
                        if (isNetworkConnected) {
                            showLoadingMain(true, "Synchronizing data")
                            GlobalScope.launch {
                                val dataResponse = BrDataManager().loadTripRequiredData(selectedTrip!!)
                                runOnUiThread {
                                    showLoadingMain(false)
                                    // On success the same switch steps as the direct path run,
                                    // without the activeTripId comparison.
                                    if (dataResponse) {
                                        runOnUiThread {
                                            preferences.tripActiveId = selectedTrip!!.id
                                            mainApplication.homeNeedsReload = true
                                            switchCruised()
                                            finish()
                                        }
                                    } else {
                                        runOnUiThread {
                                            showAlert(
                                                    "Network Error",
                                                    getString(R.string.dialog_error_network_message)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty hook called after the active trip changes; subclasses override it.
     */
    open fun switchCruised(){ }

    /**
     * Empty hook receiving the id of a deleted trip.
     */
    open fun cruiseDeleted(tripId: String){ }

    /**
     * The server result is destructured into data and errorResponse; a null result leaves only the
     * loader hidden.
     */
    private fun deleteCruise() {
        showLoadingMain(true)
        GlobalScope.launch {
            val isDeleteSuccessful = BrDataManager().deleteTrip(selectedTrip!!.id!!)
            runOnUiThread {
                showLoadingMain(false)
                isDeleteSuccessful?.let { result ->
                    val (data, errorResponse) = result
                    if (data != null) {
                        mainApplication.homeNeedsReload = true

                        //Update list of trips
                        arrayList.remove(selectedTrip)
                        // Removing from the section lists keeps the active-trip fallback below
                        // from picking the deleted trip.
                        futureTrips.remove(selectedTrip!!)
                        pastTrips.remove(selectedTrip!!)

                        cruiseDeleted(selectedTrip!!.id!!) //Send the deleted trip

                        //Change Active Trip (the preference, which an earlier removal may have moved)
                        if(preferences.tripActiveId == selectedTrip!!.id!!){
                            // After the descending sort, index 0 is the trip with the largest
                            // daysStartDifference; checkCruiseDelete refuses when only one trip
                            // remains, so one list still holds a trip.
                            if(futureTrips.isNotEmpty()){
                                preferences.tripActiveId = futureTrips[0].id
                            }else{
                                preferences.tripActiveId = pastTrips[0].id
                            }

                            Log.d(
                                    this@SwitchCruisePage,
                                    "SwitchCruise",
                                    "Update the active trip from ${selectedTrip!!.id!!} to ${preferences.tripActiveId}"
                            )
                            switchCruised()
                        }

                        // Redraws the list after the removal above.
                        adapter.notifyDataSetChanged()

                    } else if(errorResponse != null){
                        // Only code -1 shows an alert; other error codes end silently.
                        if(errorResponse.code == -1){
                            showAlert(
                                    "Error",
                                    getString(R.string.switchcruise_dialog_error_hasupdates_message)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs its checks in order: last remaining trip, local photos, then network, calling
     * deleteCruise only if all pass.
     */
    private fun checkCruiseDelete() {
        customDialog?.dismiss()
        // For example, one future and zero past trips sum to 1, so deletion is refused.
        if(futureTrips.size + pastTrips.size == 1){
            //Not allowed to send the last trip deletion
            showAlert(
                    getString(R.string.switchcruise_dialog_error_validation_onetrip_title),
                    getString(R.string.switchcruise_dialog_error_validation_onetrip_message)
            )
        }else{
            // Photos stored locally for the trip block deletion.
            val tripHasPhotos = !TripRepository(this@SwitchCruisePage).findAllPhotos(selectedTrip!!.id!!).isEmpty()
            if(tripHasPhotos){
                val dialogMessage = if(featureContent?.tourDeletionImageExistsMessage.isNullOrEmpty().not()){
                    featureContent!!.tourDeletionImageExistsMessage!!
                }else{
                    getString(R.string.switchcruise_dialog_error_hasupdates_message)
                }

                showAlert(
                        getString(R.string.switchcruise_dialog_error_validation_onetrip_title),
                        dialogMessage
                )
            }else{
                // Deletion is attempted only when the ping reports a connection.
                doAsync {
                    val isNetworkConnected: Boolean = isPingConnected().get()
                    runOnUiThread {
                        if(isNetworkConnected){
                            //Network connected, try to delete the trip
                            deleteCruise()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only btn_confirm is handled here, after the base class sees the click.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id) {
            R.id.btn_confirm -> {
                checkCruiseDelete()
            }
        }
    }

}
