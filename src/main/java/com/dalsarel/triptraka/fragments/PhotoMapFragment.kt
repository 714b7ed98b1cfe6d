/*
 * Shows the active trip on a Google map with clustered photo markers, a red track line and a
 * current-location pin, plus a strip of photo views under the map. Once the map is ready, mapReady
 * fetches the trip whose id is stored in Preferences, then loadData starts four independent
 * background loads (POIs, trip updates, track locations, current location). Each load posts its
 * result back to the UI thread, and they may finish in any order. onMapReady must create
 * clusterManager before loadTripUpdatePhotos or clear touch it. A local broadcast receiver, active
 * between onResume and onPause, shows upload progress on strip views and reloads everything when
 * it receives a "Success" result.
 */
package com.dalsarel.triptraka.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseFragment
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.models.TripUpdateRenderer
import com.dalsarel.triptraka.widgets.CustomTripUpdateView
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
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Marker clicks are first routed to this fragment, but onMapReady then hands them to
 * clusterManager, which calls back through the two cluster listeners.
 */
class PhotoMapFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
    View.OnClickListener,
    ClusterManager.OnClusterClickListener<TripUpdate>, ClusterManager.OnClusterItemClickListener<TripUpdate> {

    override fun contentLayoutResource(): Int {
        return R.layout.fragment_cruise_map
    }

    /**
     * Assigned from a background coroutine in mapReady. The receiver checks isInitialized before
     * reloading, but loadData and the share button dereference it directly.
     */
    lateinit var activeTrip: Trip

    var vgFeaturePhotos: ViewGroup? = null

    var mLoc: LatLng? = null
    var mMap: GoogleMap? = null
    private lateinit var clusterManager: ClusterManager<TripUpdate>
    /**
     * Created in iniData, and clear() walks its keys with a non-null assertion, so iniData has to
     * run before any refresh.
     */
    private var markerTripUpdateMapping: HashMap<Marker, Int>? = null
    lateinit var currentLocationMarker: Marker
    /**
     * Side length in pixels of the square icon that showMyLocation scales the location pin to.
     */
    val MARKER_SIZE = 150

    private var tripUpdateArrayList = ArrayList<TripUpdate>()
    private val poiArrayList = ArrayList<POI>()

    /**
     * Parallel to the views in vgFeaturePhotos, so the receiver can find a strip view by its trip
     * update's autoId.
     */
    private val customFeaturesList = ArrayList<CustomTripUpdateView>()

    private var tripPolyline: Polyline? = null
    private var poiPolyline: Polyline? = null

    override fun iniData() {
        super.iniData()
        markerTripUpdateMapping = HashMap()
        tripUpdateArrayList = ArrayList()
    }

    override fun iniViews() {
        vgFeaturePhotos = mainView.findViewById(R.id.layout_feature_photos)

        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    /**
     * A progress broadcast with photo_id 42 and progress 0.5 calls setProgress(0.5, false) on the
     * strip view whose tripUpdate.autoId is 42. If no view matches, nothing happens.
     * Independently, a "result" of "Success" triggers a full reload. A missing result is null, and
     * null.equals("Success") is false.
     */
    private val myLocalBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val result: String? = intent.getStringExtra("result")
            if (intent.hasExtra("photo_id")) {
                Log.d("RESULTPROGRESS", result.toString())
                val progress = intent.getDoubleExtra("progress", 0.0)
                val photoId = intent.getIntExtra("photo_id", 0)
                val customTripUpdateView = customFeaturesList.find {
                    it.tripUpdate!!.autoId == photoId
                }
                if (customTripUpdateView != null) {
                    customTripUpdateView.setProgress(progress, false)
                }
            }
            if (result.equals("Success") && ::activeTrip.isInitialized) {
                loadData()
            }
        }
    }

    override fun setUI() {}

    /**
     * Sets isRefreshing, which loadTripUpdatePhotos clears. Each coroutine posts through
     * activity?.runOnUiThread, so results that arrive after the fragment is detached are dropped.
     */
    fun loadData() {
        isRefreshing = true

        tripUpdateArrayList.clear()
        poiArrayList.clear()
        GlobalScope.launch {
            val trip_pois = BrDataManager().pois(activeTrip.id!!)

            // A null POI result leaves the map untouched. An empty list raises the app's
            // internet-problem alert instead of framing the camera.
            if (trip_pois != null) {

                activity?.runOnUiThread {
                    poiArrayList.clear()
                    poiArrayList.addAll(trip_pois)
                    if (poiArrayList.isEmpty()) {
                        MainApplication.getInstance()!!
                            .showInternetProblemAlert("")
                    } else {
                        updatePoiPath()
                    }
                }
            }
        }

        GlobalScope.launch {
            val tripUpdateResponse = BrDataManager().tripupdates(activeTrip.id!!)
            activity?.runOnUiThread {
                tripUpdateArrayList.clear()
                tripUpdateArrayList.addAll(tripUpdateResponse)
                loadTripUpdatePhotos()
            }
        }

        GlobalScope.launch {
            val tripLocations = BrDataManager().tripLocations(activeTrip.id!!)
            activity?.runOnUiThread {
                if (tripLocations != null) {
                    updateFeature(tripLocations)
                }
            }
        }
        GlobalScope.launch {
            val location = BrDataManager().tripLocation(activeTrip.id!!)
            activity?.runOnUiThread {
                // Prefers the trip location from the server when online. Otherwise it falls back
                // to the device's last known location, but only while the trip is in progress:
                // daysStartDifference -2 and daysEndDifference 3 pass, while a trip that hasn't
                // started (start difference 1) shows no pin.
                if (MainApplication.getInstance()!!.isConnected && location != null) {
                    showMyLocation(location)
                } else if (MainApplication.getInstance()!!.lastKnownLocation != null &&
                    activeTrip.daysStartDifference < 0 && activeTrip.daysEndDifference > 0) {
                    showMyLocation(MainApplication.getInstance()!!.lastKnownLocation!!)
                }
            }
        }
    }

    fun showMyLocation(latLng: LatLng) {
        // Each call replaces the previous marker, so only the latest one is on the map, and it is
        // the one clear() removes.
        if (::currentLocationMarker.isInitialized) {
            currentLocationMarker.remove()
        }
        // Tagged "SHIP" so this marker can be told apart from the cluster markers.
        currentLocationMarker = mMap!!.addMarker(MarkerOptions().position(LatLng(latLng.latitude, latLng.longitude)))!!
        currentLocationMarker.setTag("SHIP")

        // Decodes the pin drawable and scales it to MARKER_SIZE x MARKER_SIZE without filtering
        // before using it as the icon.
        val bitmapDrawable = BitmapFactory.decodeResource(resources, R.drawable.ic_my_location_pin_online)
        val b = Bitmap.createScaledBitmap(bitmapDrawable, MARKER_SIZE, MARKER_SIZE, false)
        val smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(b)

        currentLocationMarker.setIcon(smallMarkerIcon)
    }

    private var isRefreshing: Boolean = false

    /**
     * Rebuilds the cluster items and the photo strip from scratch on every load, so earlier
     * entries never linger. clusterManager.cluster() at the end makes the renderer redraw.
     */
    private fun loadTripUpdatePhotos() {
        isRefreshing = false

        clusterManager.clearItems()
        customFeaturesList.clear()
        vgFeaturePhotos!!.removeAllViews()
        for (photo in tripUpdateArrayList) {
            // Only trip updates with a position are shown on the map and in the strip
            if (photo.latitude != null && photo.longitude != null) {
                clusterManager.addItem(photo)
                val customTripUpdateView = CustomTripUpdateView(requireActivity())
                // Tapping a strip view moves the camera to that update's position.
                customTripUpdateView.setData(photo) { photoView ->
                    val tripUpdate = (photoView as CustomTripUpdateView).tripUpdate
                    tripUpdateClick(tripUpdate!!)
                }
                vgFeaturePhotos!!.addView(customTripUpdateView)
                customFeaturesList.add(customTripUpdateView)
            }
        }
        clusterManager.cluster()
    }

    /**
     * GeoJSON orders coordinates as [longitude, latitude], so index 1 is read as latitude:
     * [144.96, -37.81] becomes LatLng(-37.81, 144.96). The previous track polyline is removed
     * before the new one is added, so only one track is ever drawn.
     */
    private fun updateFeature(geoJson: JSONObject) {
        val pathJO = geoJson.optJSONArray("features")
        val polylineOptions = PolylineOptions().width(10f).color(android.graphics.Color.RED).geodesic(true)
        val len = pathJO!!.length()
        for (i in 0..len - 1) {
            val pathDetail: JSONObject? = pathJO!!.optJSONObject(i)
            var geoMetry: JSONObject? = pathDetail!!.optJSONObject("geometry")
            var pathPointJA = geoMetry!!.optJSONArray("coordinates")
            val latitude: Double = pathPointJA!!.optDouble(1)
            val longitude :Double = pathPointJA!!.optDouble(0)
            polylineOptions.add(LatLng(latitude, longitude))
        }
        tripPolyline?.remove()
        tripPolyline = mMap!!.addPolyline(polylineOptions)
    }

    /**
     * If the update has no position, mLoc keeps its earlier value, set either by the POI bounds
     * centre or by a previous click.
     */
    private fun tripUpdateClick(tripUpdate: TripUpdate) {
        if (tripUpdate.latitude != null && tripUpdate.longitude != null) {
            mLoc = LatLng(tripUpdate.latitude!!, tripUpdate.longitude!!)
        }
        mMap!!.animateCamera(CameraUpdateFactory.newLatLng(mLoc!!))
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Remove google maps icon
        mMap!!.getUiSettings().setMapToolbarEnabled(false)

        // Replaced a few lines below by clusterManager, which needs marker clicks to resolve
        // cluster and item taps.
        mMap!!.setOnMarkerClickListener(this)

        val style = MapStyleOptions.loadRawResourceStyle(requireActivity(), R.raw.map)
        mMap!!.setMapStyle(style)

        clusterManager = ClusterManager(activity, mMap)
        clusterManager.setRenderer(TripUpdateRenderer(requireActivity(), clusterManager, mMap!!))
        clusterManager.setOnClusterClickListener(this)

        clusterManager.setOnClusterItemClickListener(this)

        mMap!!.setOnMarkerClickListener(clusterManager)
        // The cluster manager re-clusters on camera idle, so zooming regroups the markers.
        mMap!!.setOnCameraIdleListener(clusterManager)
        mapReady()
    }

    fun mapReady() {

        // The stored trip id is asserted non-null. The trip is fetched off the UI thread, and
        // loadData only runs after activeTrip has been set.
        val tripActiveId = Preferences(requireActivity()).tripActiveId!!
        GlobalScope.launch {
            val trip = BrDataManager().trip(tripActiveId)

            activeTrip = trip!!

            activity?.runOnUiThread {
                loadData()
            }
        }
    }

    /**
     * The POI line is drawn transparent, so it mainly serves to compute bounds for framing the
     * camera.
     */
    private fun updatePoiPath() {

        val polylineOptions =
            PolylineOptions().width(5f).color(Color.TRANSPARENT).geodesic(true)

        for (i in poiArrayList.indices) {
            val geoPoint: POI? = poiArrayList.get(i)
            if (geoPoint?.latitude != null && geoPoint?.longitude != null) {
                val lat: Double = geoPoint.latitude!!
                val lon: Double = geoPoint.longitude!!
                polylineOptions.add(LatLng(lat ?: 0.0, lon ?: 0.0))
            }
        }
        poiPolyline?.remove()
        poiPolyline = mMap!!.addPolyline(polylineOptions)

        val builder: LatLngBounds.Builder = LatLngBounds.Builder()
        for (latLng in polylineOptions.points) {
            builder.include(latLng)
        }

        // Skipped when no POI has coordinates, because LatLngBounds.Builder.build() throws on an
        // empty builder.
        if (polylineOptions.points.isNotEmpty()) {
            val bounds = builder.build()
            mLoc = bounds.center
            val displayMetrics: DisplayMetrics = resources.displayMetrics

            val width: Int = displayMetrics.widthPixels
            val height: Int = displayMetrics.heightPixels
            // Padding is 12% of the screen width: on a 1080 px wide screen, (1080 * 0.12).toInt()
            // = 129 px on each side.
            val padding = (width * 0.12).toInt() // offset from edge of map 12% of screen
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
            mMap!!.moveCamera(cu)
        }
    }

    /**
     * Synchronized on the fragment instance. Each marker removal catches IllegalArgumentException,
     * so one failing marker doesn't stop the rest from being removed.
     */
    @Synchronized
    fun clear() {
        for (m in this.markerTripUpdateMapping!!.keys) {
            try {
                m.remove()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        clusterManager.clearItems()
        if (::currentLocationMarker.isInitialized) {
            currentLocationMarker.remove()
        }
    }

    /**
     * Returning true consumes the click and suppresses the map's default centring and info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return true
    }

    /**
     * Copies every item in the tapped cluster into a list and opens the multiple-photo page with
     * it.
     */
    override fun onClusterClick(cluster: Cluster<TripUpdate>): Boolean {
        val tripUpdates = ArrayList<TripUpdate>()
        tripUpdates.addAll(cluster.items)
        brNavHelper.gotoMultiplePhotoPage(tripUpdates)
        return true
    }

    /**
     * Items without an id return false, so the click isn't consumed and the map's default handling
     * runs.
     */
    override fun onClusterItemClick(cluster: TripUpdate): Boolean {
        if (cluster.id == null) {
            return false
        }
        brNavHelper.gotoMyPhoto (cluster, 101)
        return true
    }

    override fun onResume() {
        super.onResume()
        // The action string must match the one used by the sender of trip-update broadcasts, or no
        // progress or reloads arrive.
        val intentFilter = IntentFilter("broadcast.tripupdate.service")
        LocalBroadcastManager
            .getInstance(requireActivity())
            .registerReceiver(myLocalBroadcastReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on pause means broadcasts sent while the fragment is in the background
        // never trigger setProgress or loadData.
        LocalBroadcastManager
            .getInstance(requireActivity())
            .unregisterReceiver(myLocalBroadcastReceiver)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> {
                requireActivity().onBackPressed()
            }
            R.id.btn_refresh -> {
                // Ignored while a load is in flight. Otherwise clear() removes the markers and the
                // cluster items before loadData refetches everything.
                if (!isRefreshing) {
                    clear()
                    loadData()
                }
            }
            R.id.btn_share -> {
                brNavHelper.shareCruise("My Cruise Map", "Check out my cruise map ${activeTrip.shareMapLink!!}")
            }
        }
    }
}
