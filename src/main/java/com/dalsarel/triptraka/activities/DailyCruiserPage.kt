/*
 * Shows the active trip's daily cruiser list, downloads each item's PDF into a per-trip directory
 * when tapped, and opens it once saved. setUI loads the trip and feature button data in the
 * background, then calls loadData on the UI thread; loadData fills arrayList and marks items whose
 * PDF already exists. Tapping a row either checks a saved file against the server list before
 * opening it, or starts a download. downloadFile uses hasDownloading as a lock that
 * doneDownloading, resetDownload and the "Not Found" path release. Every method that reads
 * selectedTrip.id needs setUI to have found the trip first.
 */
package com.dalsarel.triptraka.activities

import android.util.Log
import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.interfaces.OnAttachmentDownloadListener
import com.dalsarel.triptraka.models.DailyCruiser
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.BrTextView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import java.io.File

class DailyCruiserPage : BrBaseRecyclerActivity() {

    private var apiPath: String = ""
    /**
     * This is the page-wide download lock. While it is true, downloadFile starts nothing.
     */
    private var hasDownloading: Boolean = false
    /**
     * Holds the item of the latest download start. doneDownloading saves the received body under
     * this item's id, so it must be set before the body arrives.
     */
    private var dailyCruiseSelected: DailyCruiser? = null
    /**
     * Assigned only in setUI's background task when the trip is found. If the trip is missing, it
     * stays uninitialized and loadData is never called.
     */
    private lateinit var selectedTrip: Trip
    /**
     * Loaded with the "DayPlanners" key. A non-empty onPreMessage replaces the empty-list text in
     * loadData.
     */
    private var featureButtonItem: FeatureButtonItem? = null

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Daily Cruiser List")
        setHasBack(true)
        setHasButtonAction(true)
        setPageTitle(getString(R.string.br_ama_dailycruiser_title))
    }

    override fun setUI() {
        super.setUI()

        btnToolbarImageButton.visibility = View.VISIBLE
        btnToolbarImageButton.setImageResource(R.drawable.ic_reload)

        // Repository lookups run off the main thread and UI changes go back through runOnUiThread.
        // tripActiveId!! throws if no active trip is stored.
        GlobalScope.launch {
            val tripId = preferences.tripActiveId!!
            val trip = BrTripRepository(this@DailyCruiserPage).find(tripId).get()
            featureButtonItem = FeatureRepository(this@DailyCruiserPage).getFeatureButtonData("DayPlanners",tripId)

            if (trip != null) selectedTrip = trip

            runOnUiThread {
                // Without a trip, the reload button is hidden so that syncData, which needs
                // selectedTrip, cannot be triggered.
                if (trip == null) {
                    btnToolbarImageButton.visibility = View.GONE
                    showAlert("", "Selected Trip Id not found. Please try again later.")
                    return@runOnUiThread
                }
                selectedTrip.logCustomEvent("daily_cruiser_open")
                loadData()
            }
        }
    }

    /**
     * Shows the main loader and syncs the trip's daily cruisers in the background. It marks an
     * item as downloaded when "<id>.pdf" exists in the trip's directory. An empty or null result
     * shows txt_no_result, using onPreMessage as the text only when it is non-empty, so an empty
     * onPreMessage keeps the existing text.
     */
    private fun loadData () {
        isLoading = true
        // Clearing and notifying before the request keeps stale rows from showing while loading.
        arrayList.clear()
        adapter.notifyDataSetChanged()
        showLoadingMain(true)

        GlobalScope.launch {
            // get data
            val items = BrDataManager().syncDailyCruisers(selectedTrip.id!!, true)?.first
            // A null sync result skips the marking and leaves the list empty, which shows
            // txt_no_result below.
            items?.forEach { dc -> dc.isDownloaded = checkIfFileExists("${dc.id}.pdf") }
            runOnUiThread {
                // Cleared again on the UI thread before adding, so only this sync's items remain.
                arrayList.clear()
                items?.forEach { dc -> arrayList.add(dc) }
                showLoadingMain(false)
                if (arrayList.size == 0) {
                    featureButtonItem?.let{
                        it.onPreMessage?.let { str ->
                            if (str.isNotEmpty())
                                findViewById<BrTextView>(R.id.txt_no_result).text = str
                        }
                    }
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.VISIBLE
                }
                else
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.GONE

                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Runs the same sync as loadData but is driven by the reload button. It uses showProgress
     * instead of the main loader, leaves isLoading unchanged, and does not apply onPreMessage to
     * the empty-list text.
     */
    private fun syncData () {
        arrayList.clear()
        adapter.notifyDataSetChanged()
        showProgress(true)

        GlobalScope.launch {
            // get data
            val items = BrDataManager().syncDailyCruisers(selectedTrip.id!!, true)?.first
            items?.forEach { dc -> dc.isDownloaded = checkIfFileExists("${dc.id}.pdf") }
            runOnUiThread {
                arrayList.clear()
                items?.forEach { dc -> arrayList.add(dc) }
                showProgress(false)
                if (arrayList.size == 0)
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.VISIBLE
                else
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.GONE

                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Saves the body as "<id>.pdf" in the trip's daily cruise directory, marks the item
     * downloaded, adds one to the rating preference's dailyCruiserOpenedCount, and opens the
     * viewer. If any step throws, it clears the item's downloading flag and calls downloadFile
     * again once a ping succeeds.
     */
    private fun doneDownloading(data: ResponseBody) {
        if (dailyCruiseSelected == null) {
            Log.i("DailyCruiser", "No selected daily cruiser")
            return
        }
        // Cleared before the try, so the retry in the catch block passes downloadFile's guard.
        hasDownloading = false
        try {
            val dc = dailyCruiseSelected!!
            val filename = "${dc.id}.pdf"
            val dirPath = Utils.getDirectoryDailyCruise(this, selectedTrip.id!!)
            Utils.saveFile(data, File(dirPath, filename))

            dc.isDownloaded = true
            adapter.notifyDataSetChanged()

            val ratingPref = preferences.ratingPreference!!
            // The incremented object is assigned back so the preference setter stores the new
            // count.
            ratingPref.dailyCruiserOpenedCount++
            preferences.ratingPreference = ratingPref
            hasDownloading = false

            brNavHelper.gotoViewDailyCruise(dc)
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e("DailyCruiser", "Error saving daily cruiser", t)
            // With both this flag and hasDownloading false, the retried downloadFile call is not
            // blocked.
            dailyCruiseSelected!!.isDownloading = false
            // doAsync keeps the blocking ping get() off the main thread.
            doAsync {
                val isConnected = isPingConnected().get()
                runOnUiThread {
                    if (isConnected) {
                        downloadFile(dailyCruiseSelected!!)
                    }
                }
            }
        }
    }

    /**
     * Reads selectedTrip.id!!, so it needs the trip loaded first.
     */
    private fun checkIfFileExists(filename: String): Boolean {
        val dirPath = Utils.getDirectoryDailyCruise(this, selectedTrip.id!!)
        val f = File(dirPath, filename)

        return f.exists()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // The reload button only resyncs when a ping succeeds. Offline, a tap does nothing here
        // beyond super.onClick.
        if (v.id == R.id.btn_toolbar_action_image) {
            doAsync {
                val isConnected = isPingConnected().get()
                runOnUiThread {
                    if (isConnected)
                       syncData()
                }
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {

        // If a PDF is saved, it opens directly when the ping fails. When online, the server list
        // is fetched first, and the file opens only if an item with the same id is still listed. A
        // null server response also opens the file. Rows without a PDF are downloaded when a ping
        // succeeds.
        if (view.id == R.id.layout_main) {
            val dc = arrayList[position] as DailyCruiser
            if (checkIfFileExists("${dc.id}.pdf")) {
                // check api if daily cruiser still exists
                doAsync {
                    val isConnected = isPingConnected(false, false).get()
                    if (isConnected) {
                        brApiHelper.getDailyCruisers(selectedTrip.id!!) {
                            runOnUiThread {
                                if (it != null) {
                                    // For example, saved id 7 against server ids [3, 5] finds no
                                    // match, so the removed-item alert shows instead of the file.
                                    val matching = it.filter { serverItem -> serverItem.id == dc.id }
                                    if (matching.isNotEmpty()) {
                                        brNavHelper.gotoViewDailyCruise(dc)
                                    } else {
                                        runOnUiThread {
                                            Log.i("DailyCruiser", "Opeining daily cruiser attachment failed.")
                                            showAlert("Daily Cruiser", "The Daily Cruiser you have selected has been removed.  Please press refresh to see the available list of Daily Cruiser.")
                                        }
                                    }
                                } else
                                    brNavHelper.gotoViewDailyCruise(dc)

                            }
                        }
                    } else
                        brNavHelper.gotoViewDailyCruise(dc)
                }
            } else {
                doAsync {
                    val isConnected = isPingConnected().get()
                    runOnUiThread {
                        if (isConnected) {
                            downloadFile(dc)
                        }
                    }
                }
            }

        }
    }

    /**
     * Rejects a missing trip or item id with an alert, then starts a download only when the lock
     * is free and this item is not already downloading. The returned pair is handled after the
     * call. A "Not Found" error marks the item as removed, any other error resets the row, a body
     * goes to doneDownloading, and a null body or null result resets the row.
     */
    fun downloadFile (dailyCruise: DailyCruiser) {
        if (selectedTrip.id == null) {
            showAlert("", "Selected Trip Id not found. Please try again later.")
            return
        }

        if (dailyCruise.id == null) {
            showAlert("", "Selected Daily Cruiser Id not found. Please try again later.")
            return
        }

        // hasDownloading blocks a second item while one downloads, and isDownloading blocks a
        // repeated tap on the same item.
        if (!hasDownloading && !dailyCruise.isDownloading) {
            hasDownloading = true
            // Set before the call so that doneDownloading knows which item the body belongs to.
            dailyCruiseSelected = dailyCruise
            dailyCruise.isDownloading = true
            adapter.notifyDataSetChanged()

            GlobalScope.launch {
                brApiHelper.downloadDailyCruiser(selectedTrip.id!!, dailyCruise.id, object : OnAttachmentDownloadListener {
                    override fun onAttachmentDownloadedSuccess() {
                        runOnUiThread {
                            Log.i("DailyCruiser", "Downloading daily cruiser success")
                        }
                    }

                    // Shows the alert only. The row state and the lock are left to the handling of
                    // the returned result.
                    override fun onAttachmentDownloadedError() {
                        runOnUiThread {
                            Log.i("DailyCruiser", "Downloading daily cruiser attachment failed.")
                            showAlert("Download Failed", "The Daily Cruiser you have selected has been removed.  Please press refresh to see the available list of Daily Cruiser.")
                        }
                    }

                    override fun onAttachmentDownloadedFinished() {
                        runOnUiThread {
                            Log.i("DailyCruiser", "Downloading daily cruiser finished.")
                        }
                    }

                    // Each percent update redraws the whole list through notifyDataSetChanged.
                    override fun onAttachmentDownloadUpdate(percent: Int) {
                        runOnUiThread {
                            dailyCruise.downloadProgress = percent
                            adapter.notifyDataSetChanged()
                        }
                    }

                })?.let {(data, err) ->
                    if (err != null) {
                        // An error whose message contains "Not Found" also shows the removed-item
                        // alert. Any other error just resets the row and the download lock.
                        if (err.message.contains("Not Found")) {
                            runOnUiThread {
                                // Unlike resetDownload, this path also sets isDownloaded to false.
                                dailyCruise.isDownloaded = false
                                dailyCruise.downloadProgress = 0
                                dailyCruise.isDownloading = false
                                adapter.notifyDataSetChanged()

                                hasDownloading = false
                                Log.i("DailyCruiser", "Downloading daily cruiser attachment failed.")
                                showAlert("Download Failed", "The Daily Cruiser you have selected has been removed.  Please press refresh to see the available list of Daily Cruiser.")
                            }
                        } else {
                            runOnUiThread {
                                resetDownload(dailyCruise)
                            }
                        }

                    } else {
                        runOnUiThread {
                            // A null body with no error resets the row and the download lock.
                            data?.let {
                                doneDownloading(data)
                            } ?: resetDownload(dailyCruise)
                        }
                    }
                } ?: runOnUiThread { resetDownload(dailyCruise) }
            }



        }
    }

    /**
     * Returns the item to its idle state and releases the lock so another download can start. It
     * must run on the UI thread because it notifies the adapter.
     */
    private fun resetDownload(dailyCruise: DailyCruiser) {
        dailyCruise.downloadProgress = 0
        dailyCruise.isDownloading = false
        adapter.notifyDataSetChanged()
        hasDownloading = false
    }

    override fun showAlertNetworkError () {
        // The dialog is kept in dialogNoNetwork; its click listener dismisses it and sets the
        // field back to null.
        dialogNoNetwork = showAlert(getString(R.string.no_internet_connection), getString(R.string.br_ama_dialog_error_network))
        dialogNoNetwork!!.setOnClickListener(View.OnClickListener {
            dialogNoNetwork!!.dismiss()
            dialogNoNetwork = null
        }, null)
    }

    /**
     * Empty override, so this page applies no orientation setting of its own.
     */
    override fun setOrientation () {

    }
}
