/*
 * Home screen that loads the active trip, routes the home action buttons and records the device's
 * last known location. During setup it starts the background sync and token services and either
 * reads the location or asks for location permission with request code 107. When permission is
 * granted, the EasyPermissions callbacks resume the location read. The trip is loaded in a
 * coroutine into selectedTrip, and `updatelayout` is then posted to the UI thread, where
 * subclasses redraw. On each resume the code reloads data or shows a pending message, using flags
 * that other screens leave on the application object.
 */
package com.dalsarel.triptraka.activities

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.view.View
import com.dalsarel.triptraka.BuildConfig
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.fragments.MenuSheetFragment
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.CustomButtonWithLabel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pub.devrel.easypermissions.EasyPermissions

open class MainPage : BrBaseActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Written from background coroutines in loadData and actionRefreshCruise, and read by the
     * click handler on the UI thread; it stays null until a load finds a trip.
     */
    var selectedTrip: Trip? = null
    var menuSheetFragment: MenuSheetFragment? = null
    private var fusedLocationProviderClientl: FusedLocationProviderClient? = null
    var newCruiseAdded = false
    var fcmToken: String? = null
    override fun contentLayoutResource(): Int {
        return R.layout.content_main
    }

    override fun iniData() {
        super.iniData()
        analyticsScreenName = "Home"
        hasToolbar = false
        pageTitle = "MAIN"
        fusedLocationProviderClientl = LocationServices.getFusedLocationProviderClient(this)

        // Get the last known location of device
        Log.i(this, LOG_TAG, "Get Last Known Location")
        if (hasLocationPermission()) {
            getLastLocation()
        } else {
            Log.i(this, LOG_TAG, "Requestion Location Permission")
            // The request code 107 must match the check in onPermissionsGranted, or the location
            // read never happens after the user grants access.
            EasyPermissions.requestPermissions(this, getString(R.string.permission_description_location), 107, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        }
    }

    override fun setUI() {
        super.setUI()
        updateUI()
        loadData()
        BrDataManager().checkSyncTask()
        // The periodic trip sync and the token check are scheduled from home (KEEP: once).
        BrDataManager().startScheduleTripService(this)
        BrDataManager().startScheduleTokenService(this)
        Log.d(this, "FCM", preferences.deviceToken)
        Log.d(this, "Registration", preferences.registrationId)
    }

    private fun updateUI() {
    }

    /**
     * Each action key is tested with a full-string regex match against a string resource, in
     * order, and the first branch that matches decides the action.
     */
    protected val customActions: View.OnClickListener = View.OnClickListener { v ->
        val viewWithLabel = v as CustomButtonWithLabel
        val actionKey = viewWithLabel.actionKey
        if (Regex(getString(R.string.act_add_cruise)).matches(actionKey)) {
            brNavHelper.gotoActivity(SelectCruisePage::class.java)
        } else if (Regex(getString(R.string.act_connection)).matches(actionKey)) {
            brNavHelper.gotoActivity(ConnectFamilyFriendsPage::class.java)
        } else {
            if (Regex(getString(R.string.act_my_cruise)).matches(actionKey)) {
                if (selectedTrip == null) {
                    showAlert("", "No Available Cruise")
                    return@OnClickListener
                }
                // A value of 0 or -2 opens the album. A value of 3 (not started yet) falls through
                // to the checks below, which do nothing unless the same key also matches the
                // overview or map pattern.
                if (selectedTrip!!.daysStartDifference <= 0) {
                    brNavHelper.gotoCruisAlbumPage(selectedTrip!!.id!!)
                    return@OnClickListener
                }
            }
            // A cruise that has not started yet falls through to the remaining actions
            if (Regex(getString(R.string.act_overview)).matches(actionKey)) {
                brNavHelper.gotoActivity(BrOverviewPage::class.java)
            } else if (Regex(getString(R.string.act_cruise_map)).matches(actionKey)) {
                brNavHelper.gotoMap()
            }
        }
    }

    private fun hasLocationPermission(): Boolean {
        // Check if the location permissions are already available.
        return EasyPermissions.hasPermissions(
                this,
                ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION
        )
    }

    /**
     * Callers check the permission first: iniData after hasLocationPermission, and
     * onPermissionsGranted after the grant.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        // The success listener is bound to this activity, so the Task API removes it when the
        // activity stops, and a late result is then dropped.
        fusedLocationProviderClientl!!.lastLocation
                .addOnSuccessListener(this) { location ->
                    // GPS location can be null if GPS is switched off
                    location?.let {
                        Log.i(this, LOG_TAG, "Last Known Location Available")
                        Log.i(this, LOG_TAG, String.format("Latitude:%1\$s Longitude:%2\$s", it.latitude, it.longitude))
                        mainApplication.lastKnownLocation = LatLng(it.latitude, it.longitude)
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        BrDataManager().checkSyncTask()
        checkResume()
    }

    private fun checkResume() {
        // The flag is cleared before loadData runs, so one request from elsewhere causes exactly
        // one reload.
        val reload = mainApplication.isHomeNeedsReload
        if (reload) {
            Log.i(this, LOG_TAG, "\nOnResume Reloading Data")
            mainApplication.isHomeNeedsReload = false
            loadData()
        }
        if (mainApplication.messageInMainPage.isNotEmpty()) {
            // The message is copied and cleared before the alert, so it appears once even if
            // onResume runs again.
            val messageInMainPage = mainApplication.messageInMainPage
            mainApplication.messageInMainPage = ""
            showAlert(messageInMainPage, "")
        }
    }

    /**
     * Empty hook that runs on the UI thread after a trip is loaded or refreshed; subclasses
     * override it to redraw.
     */
    open fun updatelayout(){

    }

    open fun loadData() {
        val activeTripId = preferences.tripActiveId
        // Loading the trip with itineraries
        GlobalScope.launch {
            val brDataManager = BrDataManager()
            selectedTrip = brDataManager.trip(tripId = activeTripId!!)
            // if Trip is available
            if (selectedTrip != null) {
                // The layout refresh is skipped when no trip is found, so a null result leaves the
                // screen as it was.
                runOnUiThread {
                    updatelayout()
                }
            }
        }
    }

    open fun showMenu() {
        Log.i(this, LOG_TAG, "Show Menu Popup")
        menuSheetFragment = MenuSheetFragment.newInstance()
        menuSheetFragment!!.show(supportFragmentManager, menuSheetFragment!!.tag)
    }

    open fun actionRefreshCruise() {
        // Only the loading text depends on the build flavor; the refresh is the same in both
        // cases.
        if (BuildConfig.FLAVOR.equals("holidayVacations")) {
            showLoadingMain(isShow = true, text = "Refreshing the active tour...")
        } else {
            showLoadingMain(isShow = true, text = "Refreshing the active cruise...")
        }
        GlobalScope.launch {
            // `sync = true` asks for a fresh trip, while loadData calls trip without it. The
            // loading indicator is hidden and updatelayout runs even when the result is null.
            selectedTrip = BrDataManager().trip(selectedTrip!!.id!!, sync = true)
            runOnUiThread {
                showLoadingMain(isShow = false)
                updatelayout()
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // Easy permissions callbacks
    //////////////////////////////////////////////////////////
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        if (requestCode == 107) {
            Log.i(this, LOG_TAG, "Location Permission Granted")
            getLastLocation()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Log.i(this, LOG_TAG, "Location Permission Denied")
    }

}
