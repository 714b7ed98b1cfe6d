/*
 * Shows the active trip's updates as clustered map markers with a matching strip of photo views,
 * and selects an update from the map, the strip or the bottom sheet. Loading runs in two steps:
 * loadData fetches the updates on a background coroutine, then loadTripUpdatePhotos rebuilds the
 * cluster items, the photo views and the sheet list on the UI thread. Selection always goes
 * through tripUpdateClick, which moves a single highlighted marker and either opens the sheet or
 * moves the camera. The cluster manager is only created in onMapReady, so the map must be ready
 * before the first load finishes.
 */
package com.dalsarel.triptraka.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.models.TripUpdateRenderer
import com.dalsarel.triptraka.widgets.CustomTripUpdateView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.maps.android.clustering.ClusterManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PhotoMapPage : BrCruiseMapPage() {
    private var isRefreshing: Boolean = false

    /**
     * Created in onMapReady; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var clusterManager: ClusterManager<TripUpdate>

    private var markerTripUpdateMapping: HashMap<Marker, Int>? = null
    /**
     * Update passed in the intent to select once the page is ready; cleared after use so later
     * refreshes do not select it again.
     */
    private var tripUpdate: TripUpdate? = null
    /**
     * Replaced as a whole by loadData; positions in it are the indexes used by pageChange and the
     * marker mapping.
     */
    private var tripUpdateArrayList = ArrayList<TripUpdate>()
    private var customFeaturesList = ArrayList<CustomTripUpdateView>()

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Photo Map")

        tripUpdate = intent.getParcelableExtra("tripupdate")
        isShowPoiPhotos = false
        markerTripUpdateMapping = HashMap()

    }

    override fun setUI() {
        super.setUI()
    }

    private fun loadTripUpdatePhotos() {
        isRefreshing = false
        // Clears clusters, views and the view list together so they stay in step with the rebuilt
        // list.
        clusterManager.clearItems()
        customFeaturesList.clear()
        vgFeaturePhotos!!.removeAllViews()
        for (tripupdate in tripUpdateArrayList) {
            // A cluster item needs a position, so updates without both coordinates are left out of
            // the map and the strip but still reach the bottom sheet below.
            if (tripupdate.latitude == null || tripupdate.longitude == null) continue
            clusterManager.addItem(tripupdate)
            val customTripUpdateView = CustomTripUpdateView(this).apply {
                setData(tripupdate) { tripUpdateView ->
                    tripUpdateView as CustomTripUpdateView
                    tripUpdateClick(tripUpdateView.tripUpdate!!)

                }
            }
            vgFeaturePhotos!!.addView(customTripUpdateView)
            customFeaturesList.add(customTripUpdateView)
        }
        // Re-renders the clusters once after all items are added, rather than after each addItem.
        clusterManager.cluster()
        bottomSheet.updateTripUpdateList(tripUpdateArrayList)
    }

    override fun pageChange(position: Int) {
        // The position is used as an index into the full list, including updates without
        // coordinates.
        tripUpdateClick(tripUpdateArrayList[position])
    }

    override fun loadData() {
        super.loadData()
        tripUpdateArrayList.clear()
        // The fetch runs off the main thread; views are touched only inside runOnUiThread.
        GlobalScope.launch {
            val dataManager = BrDataManager()
            // Assigns a new list instead of filling the cleared one, so the earlier clear only
            // matters until this returns.
            tripUpdateArrayList = dataManager.tripupdates(activeTrip.id!!)

            runOnUiThread {
                Log.d(this@PhotoMapPage, "PhotoMap", tripUpdateArrayList.toString())
                loadTripUpdatePhotos()
            }
        }
    }

    override fun updatePoiPath() {
        super.updatePoiPath()
        // Select the trip update passed in the intent, once, after the view is posted
        vgFeaturePhotos!!.post {
            tripUpdate?.let { tripUpdate ->
                tripUpdateClick(tripUpdate)
                this.tripUpdate = null
            }
        }
    }

    private fun addMarkerTripUpdate(tripUpdate: TripUpdate, pos: Int): Marker {

        val shrinkedDirectSizeIcon = Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(resources, R.drawable.photo_location_pin),
            MARKER_SIZE, MARKER_SIZE, false
        )
        val iconDirect = BitmapDescriptorFactory.fromBitmap(shrinkedDirectSizeIcon)

        val triptkLocationMarker: Marker
        triptkLocationMarker = mMap!!.addMarker(
            MarkerOptions()
                .position(LatLng(tripUpdate.latitude!!, tripUpdate.longitude!!))
                .title("")
                .snippet(tripUpdate.readableDate())
                .icon(iconDirect)
                .anchor(0.5F, 0.5F)
        )!!

        triptkLocationMarker.tag = "TripUpdate"
        markerTripUpdateMapping!![triptkLocationMarker] = pos
        return triptkLocationMarker
    }

    /**
     * If the update has coordinates, the previous highlight marker is removed and a new one is
     * drawn at zIndex 10 so it sits above the clustered markers. Without coordinates, mLoc keeps
     * the last selected position. A collapsed sheet is half-expanded; when the sheet is already
     * open, the camera jumps to mLoc at zoom 10 instead.
     */
    private fun tripUpdateClick(tripUpdate: TripUpdate) {
        if (tripUpdate.latitude != null && tripUpdate.longitude != null) {
            mLoc = LatLng(tripUpdate.latitude!!, tripUpdate.longitude!!)
            activeMarker?.remove()
            activeMarker = null

            activeMarker = mMap!!.addMarker(
                MarkerOptions()
                    .position(mLoc!!)
                    .title("")
                    .snippet(tripUpdate.readableDate())
                    .zIndex(10.0F)
                    .anchor(0.5F, 0.5F)
            )

        }
        tripUpdate.marker?.let { setMarkerIcon(it, true) }
        bottomSheet.setSheetData(tripUpdate)

        // Only one of these actions runs per click, so selecting from a collapsed sheet does not
        // move the camera.
        if (bottomSheet.behaviourState() == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setBehaviourState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        } else {
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(mLoc!!, 10F))
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Markers tagged "POI" are handled by the base page; any other marker is looked up by its
        // stored list position.
        if (marker.tag == "POI") {
            return super.onMarkerClick(marker)
        } else {

            val pos = markerTripUpdateMapping!![marker]!!

            val tripUpdate = tripUpdateArrayList[pos]
            tripUpdateClick(tripUpdate)

        }



        return true
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)


        // Initialize the manager with the context and the map.
        // (Activity extends context, so we can pass 'this' in the constructor.)
        clusterManager = ClusterManager(this, mMap)
        // TripUpdateRenderer decides how single updates and clusters are drawn.
        clusterManager.renderer = TripUpdateRenderer(this, clusterManager, mMap!!)
        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        mMap!!.setOnMarkerClickListener(clusterManager)
        // The cluster manager re-clusters on camera idle, so zooming splits or merges clusters.
        mMap!!.setOnCameraIdleListener(clusterManager)


    }
}
