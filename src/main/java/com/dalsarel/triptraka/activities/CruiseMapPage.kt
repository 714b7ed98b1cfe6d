/*
 * Shows the active trip on a Google map with three layers: a point of interest (POI) marker layer,
 * a strip of POI photo views, and a draggable bottom sheet for the selected POI. The flow starts
 * at getMapAsync and runs through onMapReady to mapReady, which loads the trip in a coroutine.
 * loadData then fetches POIs, draws the markers and fits the camera, and loadLocations draws the
 * red route and the ship marker. Marker taps, photo taps and sheet page swipes all end in
 * featureClick. Local broadcasts, registered only between onResume and onPause, redraw the ship
 * marker or the route when stored location data changes.
 */
package com.dalsarel.triptraka.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.dalsarel.triptraka.BuildConfig
import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.ImageSlide
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.AnchorSheetBehavior
import com.dalsarel.triptraka.widgets.BrMapBottomSheet
import com.dalsarel.triptraka.widgets.CustomButtonMap
import com.dalsarel.triptraka.widgets.CustomFeatureView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync
import org.json.JSONObject

@Suppress("DEPRECATION")
open class CruiseMapPage : BrBaseActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {


    /**
     * Assigned in iniViews. setUI and every later call depend on it being set there first.
     */
    lateinit var bottomSheet: BrMapBottomSheet
    /**
     * Assigned inside the coroutine in mapReady. The broadcast receivers check isInitialized
     * before using it because a broadcast can arrive before that load finishes.
     */
    lateinit var activeTrip: Trip

    var vgFeaturePhotos: ViewGroup? = null

    var mMap: GoogleMap? = null
    var polyLineRoute: Polyline? = null
    /**
     * showMyLocation removes this marker before adding a new one, so repeated location updates
     * replace the ship marker rather than stacking copies.
     */
    var myLocationMarker: Marker? = null

    /**
     * Both fields take their values from the last POI passed to featureClick.
     */
    var daySelected: Int? = null
    var poiIdSelected: String? = null

    /**
     * Marker currently drawn with the enlarged selected icon. It is switched back to the normal
     * icon when another POI is chosen or when the sheet collapses.
     */
    private var markerSelected: Marker? = null


    override fun iniData() {
        super.iniData()
        Log.i(this, LOG_TAG, "\nDisplay density: ${resources.displayMetrics.density}")
        setAnalyticsScreenName("Cruise Map")
        setHasBack(true)
        setHasToolbar(false)
        setPageTitle("MY CRUISE MAP")

        // loadData clears markerIdMapping through a non-null assertion, so this initialisation
        // must run before any data load.
        markerIdMapping = HashMap<Marker, Int>()
        poiArrayList = ArrayList()
    }

    override fun iniViews() {
        super.iniViews()

        val btnBack: CustomButtonMap = findViewById(R.id.btn_back)
        val btnSahre: CustomButtonMap = findViewById(R.id.btn_share)
        val btnRefrash: CustomButtonMap = findViewById(R.id.btn_refresh)
        vgFeaturePhotos = findViewById(R.id.layout_feature_photos)
        vgNotification = findViewById(R.id.layout_notification)
        txtNotificationCount = findViewById(R.id.txt_notif_count)
        bottomSheet = findViewById(R.id.bottom_sheet)

        btnBack.setOnClickListener(this)
        btnSahre.setOnClickListener(this)
        btnRefrash.setOnClickListener(this)

        // The map is not usable until onMapReady is called back from this request. Code that
        // dereferences mMap relies on that callback having already run.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun setUI() {
        super.setUI()

        // Keeps the map's bottom padding in step with the sheet, so the camera target stays in the
        // visible part of the map.
        bottomSheet.setAnchorView(object: AnchorSheetBehavior.AnchorSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // On collapse the selected marker returns to the normal icon, padding goes back to
                // the photo strip's height, and activeMarker is removed if present.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    setMarkerIcon(markerSelected, false)
                    mMap!!.setPadding(0, 0, 0, vgFeaturePhotos!!.height)
                    if (activeMarker != null) {
                        activeMarker!!.remove()
                    }
                }
            }

            // slideOffset is the fraction of the sheet that is shown. For example, a 1000 px sheet
            // at offset 0.5 gives 500 px of bottom padding.
            override fun onSlide(sheet: View, slideOffset: Float) {
                val height = sheet.height
                val paddingBottom = height * slideOffset

                val state = bottomSheet.behaviourState()
                // Padding and camera follow only while the user drags or the sheet settles. Each
                // step re-centres on mLoc so the target stays above the sheet.
                if (state == BottomSheetBehavior.STATE_DRAGGING || state == BottomSheetBehavior.STATE_SETTLING) {
                    setMapPaddingBotttom(paddingBottom)

                    if (mLoc != null) {
                        mMap!!.animateCamera(CameraUpdateFactory.newLatLng(mLoc!!))
                    }
                }
            }
        })

        bottomSheet.setViewPagerListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Sheet pages are in the same order as poiArrayList, because loadPoiPhotos passes that
            // list to updatePoiList. This lets a page index be used directly as a list index.
            override fun onPageSelected(position: Int) {
                pageChange(position)
            }
        })
    }

    open fun pageChange(position: Int) {
        featureClick(poiArrayList[position])
    }

    override fun setNotificationCount() {
        val count = MainApplication.getInstance()!!.notificationCount
        // A count of zero hides the badge instead of showing "0".
        if (count != 0) {
            txtNotificationCount.text = "$count"
            txtNotificationCount.visibility = View.VISIBLE
        } else {
            txtNotificationCount.visibility = View.GONE
        }
    }

    private fun setMapPaddingBotttom(offset: Float) {
        // Rounds the float offset to whole pixels, so 499.6 becomes 500.
        mMap!!.setPadding(0, 0, 0, Math.round(1f * offset))
    }

    /**
     * When this is false, updatePoiPath still fits the camera to the POIs but adds no markers and
     * no bottom padding, and loadData skips the photo strip.
     */
    var isShowPoiPhotos = true
    open fun updatePoiPath() {
        // The transparent line is invisible on the map; its points are what feed the camera bounds
        // below.
        val polylineOptions = PolylineOptions()
                .width(5f)
                .color(Color.TRANSPARENT)
                .geodesic(true)

        // Only POIs that have both coordinates get a marker. `addMarker` stores the POI's
        // position in the full list as the marker's index.
        for ((index, poi) in poiArrayList.withIndex()) {
            if (poi.latitude != null && poi.longitude != null) {
                polylineOptions.add(LatLng(poi.latitude!!, poi.longitude!!))

                if (isShowPoiPhotos)
                    poi.marker = addMarker(poi, index)
            }
        }

        // Returns before LatLngBounds.Builder.build, which throws when no point has been included.
        // This happens when no POI has both coordinates.
        if (polylineOptions.points.isEmpty()) return

        mMap!!.addPolyline(polylineOptions)

        val builder = LatLngBounds.Builder()
        for (location in polylineOptions.points) {
            builder.include(location)
        }

        val bounds = builder.build()
        // The centre of all POIs becomes the camera target, so onSlide re-centres on the whole
        // route until a POI is selected.
        mLoc = bounds.center

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // For a 1080 px wide screen this gives 129 px. Width and height here are the full screen
        // size, not the map view's size.
        val padding = (width * 0.12).toInt() // offset from edges of the map 12% of screen

        // Passing an explicit width and height lets this update be applied even if the map view
        // has not been laid out yet.
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)

        mMap!!.moveCamera(cu)
        if (isShowPoiPhotos) {
            mMap!!.setPadding(0, 0, 0, vgFeaturePhotos!!.height)
        } else {
            mMap!!.setPadding(0, 0, 0, 0)
        }

    }

    private fun loadPoiPhotos() {
        // Builds one view per POI in list order, including POIs without coordinates. This keeps
        // the strip aligned with the list indexes.
        vgFeaturePhotos!!.removeAllViews()
        for (poi in poiArrayList) {
            val featureView = CustomFeatureView(this)
            featureView.setData(poi) { view ->
                val customButtonMap = view as CustomFeatureView
                featureClick(customButtonMap.feature)
            }
            vgFeaturePhotos!!.addView(featureView)

        }
        bottomSheet.updatePoiList(poiArrayList)
    }



    // Redraws the sailed route from a GeoJSON feature collection
    private fun updateFeature(jsonObject: JSONObject) {
        // Removing the previous route first ensures each call leaves exactly one red route on the
        // map.
        if (polyLineRoute != null) {
            polyLineRoute!!.remove()
        }
        val features = jsonObject.optJSONArray("features")!!

        val polylineOptions = PolylineOptions()
                .width(10f)
                .color(Color.RED)
                .geodesic(true)

        // Each feature adds one point, in array order. GeoJSON coordinates are [longitude,
        // latitude], so index 1 is read as the latitude and index 0 as the longitude.
        for (i in 0 until features.length()) {
            val optJSONObject = features.optJSONObject(i)
            val geometry = optJSONObject.optJSONObject("geometry")!!
            val coordinates = geometry.optJSONArray("coordinates")!!
            val lat = coordinates.optDouble(1)
            val lng = coordinates.optDouble(0)
            polylineOptions.add(LatLng(lat, lng))

        }

        polyLineRoute = mMap!!.addPolyline(polylineOptions)
    }




    /**
     * Removed from the map when the sheet collapses.
     */
    var activeMarker: Marker? = null
    private var markerIdMapping: HashMap<Marker, Int>? = null


    /**
     * Base sizes in pixels at a density of 2.65. setMarkerIcon scales them to the device's
     * density.
     */
    val MARKER_SIZE = 80
    private val MARKER_SIZE_SELECTED = 100

    private val imageSlides = ArrayList<ImageSlide>()

    /**
     * The index into this list is the shared key for markerIdMapping, the photo strip and the
     * sheet pages.
     */
    internal var poiArrayList: ArrayList<POI> = ArrayList()

    /**
     * Target that onSlide re-centres the camera on. updatePoiPath sets it to the POIs' centre, and
     * featureClick sets it to the chosen POI.
     */
    var mLoc: LatLng? = null


    /**
     * Requires both coordinates to be non-null. The "POI" tag separates these markers from the
     * "SHIP" marker in onMarkerClick. The stored id maps a tapped marker back to its position in
     * poiArrayList.
     */
    private fun addMarker(poi: POI, id: Int): Marker {
        val marker = mMap!!.addMarker(MarkerOptions()
                .position(LatLng(poi.latitude!!, poi.longitude!!))
                .title(poi.name)
                .snippet(poi.description)
                .anchor(.5f, .5f))!!
        marker.tag = "POI"

        setMarkerIcon(marker, false)
        markerIdMapping!![marker] = id
        return marker
    }



    /**
     * Shared selection path for marker taps, photo taps and sheet swipes. It updates the marker
     * icons, fills the sheet, and then either opens the sheet or moves the camera.
     */
    open fun featureClick(poi: POI) {
        Log.i(this, LOG_TAG, String.format("\nSelected POI: %1\$s", poi.name!!))
        poiIdSelected = poi.id
        daySelected = poi.day


        val marker = poi.marker
        // The new marker is enlarged before the old one is shrunk, and the old one is skipped if
        // it is the same marker. If poi.marker is null, setMarkerIcon returns early and
        // markerSelected becomes null.
        setMarkerIcon(marker, true)
        if (markerSelected != null && markerSelected != marker) {
            setMarkerIcon(markerSelected, false)
        }
        markerSelected = marker

        bottomSheet.setSheetData(poi)


        // When the sheet is collapsed it is only opened to half height. The camera then follows
        // `mLoc` from `onSlide` while the sheet moves, so `mLoc` is set to the POI first.
        if (bottomSheet.behaviourState() == BottomSheetBehavior.STATE_COLLAPSED) {
            if (poi.latitude != null && poi.longitude != null) {
                mLoc = LatLng(poi.latitude!!, poi.longitude!!)
            }
            bottomSheet.setBehaviourState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        } else if (poi.latitude != null && poi.longitude != null) {
            mLoc = LatLng(poi.latitude!!, poi.longitude!!)
            mMap!!.animateCamera(CameraUpdateFactory.newLatLng(mLoc!!))
        }

    }

    /**
     * Called from mapReady and from the refresh button. It clears the markers, the mapping and the
     * list before fetching, so nothing from a previous load stays on the map.
     */
    open fun loadData() {
        markerIdMapping!!.clear()
        mMap!!.clear()
        poiArrayList.clear()
        showLoadingMain(true)

        GlobalScope.launch {
            val poiList = BrDataManager().pois( activeTrip!!.id!!)
            // A null result only hides the loading indicator. An empty list shows an alert and
            // still goes on to loadLocations below.
            if (poiList != null) {
                poiArrayList.addAll(poiList)

                runOnUiThread {
                    if (poiArrayList.isEmpty()) {
                        val desc = getString(R.string.dialog_desc_tryagain_later)
                        showAlert("", desc)
                    } else {
                        updatePoiPath()
                        if (isShowPoiPhotos)
                            loadPoiPhotos()
                    }
                }

                // Queued after the drawing block, so loadLocations starts after the POIs are
                // drawn. loadLocations is also what hides the loading indicator on this path.
                runOnUiThread {
                    loadLocations()
                }
            } else {
                runOnUiThread {
                    showLoadingMain(false)
                }
            }
        }
    }

    /**
     * The ship icon is scaled to a fixed 150×150 px, not scaled by density like the POI markers.
     */
    fun showMyLocation(latLng: LatLng) {
        if (myLocationMarker != null) {
            myLocationMarker!!.remove()
        }
        myLocationMarker = mMap!!.addMarker(MarkerOptions()
                .position(LatLng(latLng.latitude, latLng.longitude)))
        myLocationMarker!!.tag = "SHIP"

        val imageBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_my_location_pin_online)
        val pw = 150
        val ph = 150
        val smallMarker = Bitmap.createScaledBitmap(imageBitmap, pw, ph, false)
        val smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(smallMarker)

        myLocationMarker!!.setIcon(smallMarkerIcon)

    }

    fun setMarkerIcon(markerIcon: Marker?, isSelected: Boolean) {
        if (markerIcon == null) return
        val size = if (isSelected) MARKER_SIZE_SELECTED else MARKER_SIZE
        // At a density of 2.65 this gives 80 px, or 100 px when selected. At a density of 2.0 it
        // gives 60 px (2/2.65×80 = 60.4), or 75 px when selected.
        val markerSize = (resources.displayMetrics.density / 2.65 * size).toInt()

        val res: Int
        if (isSelected) {
            res = R.drawable.ic_pin_selected
        } else {
            res = R.drawable.photo_location_pin
        }
        val marker = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, res), markerSize, markerSize, false)
        val markerIconBitmap = BitmapDescriptorFactory.fromBitmap(marker)
        // A failure while setting the icon is logged, and the remaining selection steps still run.
        try {
            markerIcon.setIcon(markerIconBitmap)
        } catch (e: Throwable) {
            Log.d(this, "CruiseMap", "${e.localizedMessage}")
        }
    }





    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.btn_back -> {
                onBackPressed()
            }
            // Closes the sheet, then checks connectivity on a background thread, blocking it on
            // get(). Data is reloaded on the UI thread only if the ping succeeds; otherwise
            // nothing happens.
            R.id.btn_refresh -> {
                bottomSheet.sheetClose()
                doAsync {
                    val connected = isPingConnected().get()
                    if (connected) {
                        runOnUiThread {
                            loadData()
                        }
                    }
                }

            }
            R.id.btn_share -> {
                // The build flavor changes only the share title. Both branches require
                // shareMapLink to be non-null.
                if (BuildConfig.FLAVOR == "holidayVacations") {
                    brNavHelper.shareCruise("My Tour Map", activeTrip.shareMapLink!!)
                } else {
                    brNavHelper.shareCruise("My Cruise Map", activeTrip.shareMapLink!!)
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.zoom_in, R.anim.slide_down)
    }

    override fun mainLayoutResource(): Int {
        return R.layout.activity_map
    }

    /**
     * Turns off the map toolbar, routes marker and map taps to this activity, and applies the raw
     * style resource before the trip is loaded.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.uiSettings.isMapToolbarEnabled = false
        mMap!!.setOnMarkerClickListener(this)
        mMap!!.setOnMapClickListener(this)


        val mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.map)
        mMap!!.setMapStyle(mapStyleOptions)

        mapReady()

    }


    /**
     * The active trip id from preferences and the trip it loads are both asserted non-null, so a
     * missing value throws inside the coroutine.
     */
    fun mapReady() {
        GlobalScope.launch {
            val tripId = preferences.tripActiveId!!
            activeTrip = BrDataManager().trip(tripId)!!
            activeTrip.logCustomEvent("cruise_itinerary_open")
            runOnUiThread {
                loadData()
            }
        }
    }

    /**
     * Makes two fetches in sequence. The route is drawn as soon as the first returns. The ship
     * marker is shown only for a trip in progress, using the fetched position first and the
     * application's last known location second.
     */
    open fun loadLocations() {
        GlobalScope.launch {
            val locationsResponse = BrDataManager().tripLocations(activeTrip!!.id!!)
            runOnUiThread {
                if (locationsResponse != null)
                    updateFeature(locationsResponse)
            }

            val locationResponse = BrDataManager().tripLocation(activeTrip!!.id!!)
            Log.d(this@CruiseMapPage, "LocationResponse", "$locationResponse")
            runOnUiThread {
                showLoadingMain(false)
                if (activeTrip!!.isInProgress) {
                    if (locationResponse != null) {
                        showMyLocation(locationResponse!!)
                    } else if (mainApplication.lastKnownLocation != null) {
                        showMyLocation(mainApplication.lastKnownLocation!!)
                    }
                }
            }

        }
    }

    /**
     * Tapping empty map space closes the sheet.
     */
    override fun onMapClick(latLng: LatLng) {
        bottomSheet.sheetClose()
    }



    /**
     * Ship taps are ignored. Returning true consumes every marker click, so the map's default info
     * window and camera move never happen.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker.tag!! != "SHIP") {
            val index = markerIdMapping!![marker]!!
            featureClick(poiArrayList[index])
        }
        return true
    }


    /**
     * When the flag is true, the position stored in preferences for the trip is shown. Otherwise
     * the application's last known location is used. Nothing happens unless the trip is loaded and
     * in progress.
     */
    private val locationUpdateBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val locationUpdated = intent.getBooleanExtra("location_updated", false)
            Log.i(this@CruiseMapPage, "Broadcast Map", "Location Broadcast Received $locationUpdated")
            if (this@CruiseMapPage::activeTrip.isInitialized && activeTrip.isInProgress) {

                this@CruiseMapPage.runOnUiThread{
                    if (locationUpdated) {
                        val lastKnownLatLng = preferences.getTripLocation(activeTrip.id!!)!!
                        showMyLocation(lastKnownLatLng)
                    } else {
                        if (mainApplication.lastKnownLocation != null) {
                            showMyLocation(mainApplication.lastKnownLocation!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * When the flag is true and the trip is loaded, the route is redrawn from the feature
     * collection stored in preferences. LocalBroadcastManager delivers on the main thread, so
     * updateFeature can touch the map here.
     */
    private val locationsUpdateBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val locationUpdated = intent.getBooleanExtra("locations_updated", false)
            Log.i(this@CruiseMapPage, "Broadcast Map", "Locations Broadcast Received $locationUpdated")
            if (locationUpdated && this@CruiseMapPage::activeTrip.isInitialized) {
                val lastKnownLatLng = preferences.getTripLocations(activeTrip.id!!)!!
                updateFeature(lastKnownLatLng)
            }
        }
    }

    companion object {
        /**
         * Intent actions that the two receivers are registered for in onResume.
         */
        const val BC_LOCATION = "broadcast.location.service"
        const val BC_LOCATIONS = "broadcast.locations.service"
    }


    override fun onResume() {
        super.onResume()

        // Registering here and unregistering in onPause limits map updates to while the page is in
        // the foreground.
        val intentFilter = IntentFilter(BC_LOCATION)
        LocalBroadcastManager.getInstance(this).registerReceiver(locationUpdateBroadcast,
                intentFilter)
        val intentFilterLocs = IntentFilter(BC_LOCATIONS)
        LocalBroadcastManager.getInstance(this).registerReceiver(locationsUpdateBroadcast,
                intentFilterLocs)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationUpdateBroadcast)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationsUpdateBroadcast)
    }
}
