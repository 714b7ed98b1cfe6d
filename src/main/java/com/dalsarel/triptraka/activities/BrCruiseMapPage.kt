/*
 * Adds weather, daily-itinerary links, destination maps and a notification button to the cruise
 * map screen. The inherited lifecycle hooks are extended: iniData reads whether the trip is
 * active, iniViews wires the bottom-sheet and notification clicks, and loadData starts a
 * background weather load after the parent's load. A feature click shows cached weather for the
 * POI, or fetches that POI's weather in the background and updates the bottom sheet on the UI
 * thread. A returned result with request code 111 selects a POI as if it had been tapped.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.Weather
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class BrCruiseMapPage : CruiseMapPage() {

    var weatherArrayList: ArrayList<Weather> = ArrayList()
    var selectedWeather: Weather? = null
    var isActive: Boolean = true

    override fun iniData() {
        super.iniData()
        // A missing extra defaults to true, so the page counts as active unless the caller passes
        // false; POI photos are shown only when active.
        isActive = intent.getBooleanExtra("is_active", true)
        isShowPoiPhotos = isActive
    }

    override fun iniViews() {
        super.iniViews()
        bottomSheet.setActivityClickListener { gotoDailyItinerary() }
        bottomSheet.setDestinationMapClickListener {
            // Acts only when the sheet has a selected POI, whose id is asserted non-null.
            bottomSheet.poiSelected?.let { loadPOIMaps(it.id!!) }
        }
        btnNotification = findViewById(R.id.btn_notification)
        btnNotification.setOnClickListener {
            brNavHelper.gotoNotificationPage()
        }
    }

    override fun loadData() {
        super.loadData()
        // Runs after super.loadData(), so loadWeather reads activeTrip and poiArrayList as they
        // stand after that call.
        loadWeather()
    }

    private fun gotoDailyItinerary(){
        Log.d("DAY", "SELECTED: ${daySelected} ${poiIdSelected}")
        // Nothing opens when no POI id is selected; once one is, daySelected is asserted non-null.
        poiIdSelected?.let {poiId ->
            brNavHelper.gotoDailyActivities(poiId, daySelected!!)
        }
    }

    private fun loadPOIMaps(poiKey: String) {
        showLoadingMain(true)

        // The fetch runs off the main thread, and each view change goes through runOnUiThread. The
        // loading indicator is cleared for any result, and a null or empty result opens nothing.
        GlobalScope.launch {
            val dataManager = BrDataManager()
            val poiMaps = dataManager.poiMaps(poiKey)

            runOnUiThread { showLoadingMain(false) }

            if (poiMaps != null && poiMaps.isNotEmpty()) {
                runOnUiThread {
                    // A single map opens directly, several open the map list
                    if (poiMaps.size == 1) {
                        brNavHelper.gotoDestinationMap(poiMaps[0].path!!)
                    } else {
                        // Opens the list by the sheet's current selection, which is also where
                        // poiKey came from when called from the destination-map click.
                        brNavHelper.gotoMultipleMaps(bottomSheet.poiSelected?.id!!)
                    }
                }
            }

        }
    }

    private fun loadWeather() {
        // Until the coroutine replaces the list, featureClick finds an empty cache and falls back
        // to fetching one POI's weather.
        weatherArrayList.clear()
        GlobalScope.launch {
            val dataManager = BrDataManager()
            weatherArrayList = dataManager.loadAllWeather(activeTrip.id!!, poiArrayList) as ArrayList<Weather>
        }
    }

    override fun featureClick(poi: POI) {
        super.featureClick(poi)

        // For example, if the list holds a Weather with poiId "p1", clicking POI "p1" shows it at
        // once with no fetch.
        val weather: Weather? = weatherArrayList.find { it.poiId == poi.id}

        weather?.let {
            bottomSheet.setWeatherUI(weather)
        } ?: run {
            GlobalScope.launch {
                val dataManager = BrDataManager()
                val weather = dataManager.loadWeather(activeTrip.id!!, poi.id!!, poi.day!!)
                Log.d("WEATHER", "${weather.toString()}")
                runOnUiThread {
                    // A null result hides the bottom sheet's UI rather than showing weather.
                    if (weather == null) {
                        bottomSheet.hideUI()
                    } else {
                        bottomSheet.setWeatherUI(weather)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 111 with RESULT_OK is handled. An id not found in poiArrayList returns
        // early, and a found POI goes through featureClick.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedPoi = data!!.getStringExtra("poi_id")
                val poi: POI = poiArrayList.find { it.id == selectedPoi } ?: return
                featureClick(poi)
            }
        }
    }
}
