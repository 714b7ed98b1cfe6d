/*
 * Shows the active trip's updates in a three-column grid and overlays live upload progress that
 * arrives by local broadcast. setUI reads the active trip id from preferences, loads that trip on
 * a background coroutine, then calls loadData. loadData fetches the trip's updates, copies any
 * recorded progress onto pending uploads, and swaps the adapter's list on the UI thread. A
 * receiver registered in onResume and removed in onPause stores progress per syncId in a map that
 * both sides lock, updates the matching row, and reloads on a "Success" or "Failed" result.
 */
package com.dalsarel.triptraka.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseFragment
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.activities.CruiseAlbumMainPage
import com.dalsarel.triptraka.adapters.BrRecyclerAdapter
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Preferences
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.models.TripUpdate
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class CruiseAlbumFragment : BaseFragment(), RecyclerItemClickListener {

    lateinit var arrayList: ArrayList<Any>
    lateinit var brRecyclerAdapter: BrRecyclerAdapter
    lateinit var recyclerView: RecyclerView

    lateinit var cruiseAlbumActivity: CruiseAlbumMainPage
    open lateinit var activeTrip: Trip
    lateinit var vgProgress: ViewGroup

    /**
     * Keyed by syncId. The receiver writes it on the main thread and loadData's coroutine reads
     * it, so both lock on the map itself. Entries are never removed, so a reload keeps the last
     * reported progress for each upload.
     */
    private var fileUploadProgresses: HashMap<String?, Double> = HashMap<String?, Double>()

    override fun contentLayoutResource(): Int {
        return R.layout.fragment_cruise_album
    }

    override fun iniViews() {
        recyclerView =
            mainView!!.findViewById(R.id.recycler_view) as RecyclerView
        vgProgress =
            mainView!!.findViewById(R.id.layout_progress) as ViewGroup
    }

    override fun iniData() {
        super.iniData()
        arrayList = ArrayList()
        brRecyclerAdapter = BrRecyclerAdapter(activity!!)
        brRecyclerAdapter.arrayList = arrayList
        brRecyclerAdapter.recyclerItemClickListener = this
        cruiseAlbumActivity = activity as CruiseAlbumMainPage

    }

    override fun setUI() {
        recyclerView.setLayoutManager(GridLayoutManager(activity, 3))
        recyclerView.setAdapter(brRecyclerAdapter)
        // activeTrip is lateinit and is assigned only here, so loadData and syncPhotos depend on
        // this coroutine having finished. isAdded skips the first load if the fragment has been
        // detached meanwhile.
        GlobalScope.launch {
            val act = activity ?: return@launch
            val activeTripId = Preferences(act).tripActiveId
            val manager =
                BrDataManager()
            activeTrip = manager.trip(activeTripId!!)!!
            activity?.runOnUiThread(Runnable { if (isAdded) loadData() })
        }
    }

    open fun loadData() {
        Log.d(mainView!!.context, "CruiseAlbum", "Reloading tripupdate data")
        GlobalScope.launch {
            val manager =
                BrDataManager()
            val tripupdateList =
                manager.tripupdates(activeTrip.id!!, true) as ArrayList<TripUpdate>
            Log.d(mainView!!.context, tag, "TUSIZE: " + tripupdateList!!.size)
            // Merge the upload progress to arraylist
            tripupdateList.map{
                if(it.syncStatus != TripUpdate.SyncStatus.DONE.ordinal && it.flag == TripUpdate.Flag.UPLOAD.ordinal) {
                    synchronized(fileUploadProgresses) {
                        if (fileUploadProgresses.containsKey(it.syncId)) {
                            it.progress = fileUploadProgresses[it.syncId!!]!!
                        } else {
                            it.progress = 0.0
                        }
                    }
                }
            }
            // Clearing and refilling the same list object keeps it valid for the adapter, which
            // was handed this exact instance in iniData.
            cruiseAlbumActivity.runOnUiThread(Runnable {
                arrayList!!.clear()
                arrayList!!.addAll(tripupdateList)
                brRecyclerAdapter.notifyDataSetChanged()
                recyclerView.scrollToPosition(arrayList!!.size - 1)
                cruiseAlbumActivity.updateSendPostcardUI(arrayList!!.size)
            })
        }
    }

    override fun onItemClickListener(view: View?, position: Int) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), means there is no row to
        // open.
        if (position < 0) return
        if (arrayList!![position] is TripUpdate) {
            val tripupdate = arrayList!![position] as TripUpdate
            // A NOT_STARTED update that has been tried 3 or more times gets the retry dialog.
            // Every other state opens the photo directly.
            if (tripupdate!!.syncStatus ==  TripUpdate.SyncStatus.NOT_STARTED.ordinal && tripupdate!!.uploadTryCount >= 3) {// retry upload exceeded, show warning
                val dialog = (activity as CruiseAlbumMainPage)!!.showUploadFailed(getString(R.string.cruisealbum_dialoglog_failed_title),
                        getString(R.string.cruisealbum_dialog_failedupload_message), "")
                dialog!!.setConfirmationText(getString(R.string.button_tryagain))
                dialog!!.setCancelText(getString(R.string.button_sendfeedback))
                dialog.setOpenImageListener(View.OnClickListener {
                    dialog!!.dismiss()
                        brNavHelper.gotoMyPhoto(tripupdate, 101)
                })

                // On confirm, uploadTryCount drops by one (for example 3 to 2) so the sync task
                // makes one more attempt. chunkRetryCount counts these manual retries, and on the
                // fourth one (count 4 > 3) chunkCurrentUploaded is cleared so the upload restarts
                // from the first chunk. The change is saved before the list is reloaded and sync
                // is triggered.
                dialog.setOnClickListener({
                            dialog!!.dismiss()
                            tripupdate!!.uploadTryCount-= 1
                            tripupdate!!.chunkRetryCount += 1
                            if(tripupdate!!.chunkRetryCount>3){
                                Log.i(context!!, "CruiseAlbum", "Reset the chunk upload back to index 0")
                                tripupdate!!.chunkCurrentUploaded = ""
                            }else{
                                Log.i(context!!, "CruiseAlbum", "Retry uploading the chunk with retry count ${tripupdate!!.chunkRetryCount}/3")
                            }
                            TripRepository(context!!).updatePhotoSync(tripupdate!!)
                            loadData() // refresh photo album
                            BrDataManager().checkSyncTask()
                        },
                        {
                        dialog!!.dismiss()
                        }
                )

            }else {
                Log.i(context!!, BrBaseActivity.LOG_TAG, String.format("Photo Selected: %1\$s \n", tripupdate.image))
                Log.i(context!!, BrBaseActivity.LOG_TAG, String.format("Photo Selected: %1\$s \n", tripupdate.id.toString()))
                brNavHelper.gotoMyPhoto(tripupdate, 101)
            }
        }
    }


    open fun syncPhotos() {
        vgProgress!!.visibility = View.VISIBLE
        // The progress overlay stays visible until the sync callback runs. The callback then hides
        // it and reloads on the UI thread.
        BrDataManager().syncTripUpdates(activeTrip.id!!) {
            activity?.runOnUiThread {
                vgProgress!!.visibility = View.GONE
                loadData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver is active only between onResume and onPause. Progress broadcast while the
        // fragment is paused never reaches fileUploadProgresses.
        val intentFilter = IntentFilter("broadcast.tripupdate.service")

        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
            myLocalBroadcastReceiver, intentFilter)
    }

   private val myLocalBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val result =  intent.getStringExtra("result")
                val syncId =  intent.getStringExtra("sync_id")
                // Only broadcasts that carry a sync_id update progress. A missing progress extra
                // is read as 0.0.
                if(!syncId.isNullOrEmpty()) {
                    val progress = intent.getDoubleExtra("progress", 0.0)
                    synchronized(fileUploadProgresses) { fileUploadProgresses[syncId] = progress }

                    if(arrayList.isEmpty()) return
                    // The cast assumes every item is a TripUpdate, which holds because loadData
                    // fills the list only with TripUpdate objects.
                    val tripupdate = arrayList.firstOrNull { (it as TripUpdate).syncId == syncId } as TripUpdate?
                    tripupdate?.run {
                        // The PROCESSING status and the progress are set in memory only. The next
                        // loadData replaces these objects with freshly fetched ones and reapplies
                        // the stored progress.
                        syncStatus =  TripUpdate.SyncStatus.PROCESSING.ordinal
                        this.progress = progress
                    }
                    brRecyclerAdapter.notifyDataSetChanged()
                }
                if(result == "Success"){
                    Log.d(context, "RESULTUPLOAD", result)
                    // On "Success" the reload runs after 100 ms from a background coroutine. On
                    // "Failed" it runs at once from the receiver. In both cases loadData starts
                    // its own coroutine.
                    GlobalScope.launch {
                        delay(100)
                        loadData()
                    }
                }
                if(result == "Failed"){
                    Log.d(context, "RESULTUPLOAD", result)
                    loadData()
                }
            }
        }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(
            myLocalBroadcastReceiver)
    }
}
