/*
 * Shows the guest eDocuments of the active trip in the inherited recycler list and lets the user
 * download or open each one as a PDF. setUI looks up the trip from preferences and then calls
 * loadData, and the toolbar reload button calls syncData after a connectivity ping. Tapping a row
 * opens the local file named "<doc id>.pdf" in the trip's guest eDoc directory, or calls
 * downloadFile when that file is missing. downloadFile hands the response body to doneDownloading,
 * which saves it and opens the viewer. Background work runs in coroutines or doAsync and posts
 * results back with runOnUiThread, while hasDownloading and guestDocSelected carry download state
 * between downloadFile and doneDownloading.
 */
package com.dalsarel.triptraka.activities

import android.util.Log
import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.interfaces.OnAttachmentDownloadListener
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.BrTextView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import java.io.File

/**
 * Uses arrayList, adapter, preferences, brApiHelper and brNavHelper from BrBaseRecyclerActivity
 * and overrides its setup, click and item-click hooks.
 */
class GuestDocsPage : BrBaseRecyclerActivity(){

    /**
     * The document whose download is running. downloadFile sets it, and doneDownloading reads it
     * to name the saved file and open it. It is not cleared afterwards.
     */
    private var guestDocSelected: GuestDoc? = null

    /**
     * Page-wide download lock. downloadFile sets it, and the failure branches or doneDownloading
     * clear it. While it is true, further downloadFile calls return at once.
     */
    private var hasDownloading: Boolean = false
    /**
     * Assigned only when the repository finds the active trip. Every later method reads
     * selectedTrip, so without it the page only says so and offers no refresh.
     */
    private lateinit var selectedTrip: Trip

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Guest Documents List")

        setHasBack(true)
        setHasButtonAction(true)
        pageTitle = getString(R.string.br_ama_guestdocs_title)
    }

    override fun setUI() {
        super.setUI()

        // The reload button is shown before the trip lookup finishes and is hidden again if no
        // trip is found.
        this.btnToolbarImageButton.visibility = View.VISIBLE
        this.btnToolbarImageButton.setImageResource(R.drawable.ic_reload)

        GlobalScope.launch {
            // The !! throws if no active trip id is stored. get() blocks this background coroutine
            // until the repository answers.
            val trip = BrTripRepository(this@GuestDocsPage).find(preferences.tripActiveId!!).get()

            if(trip != null){
                selectedTrip = trip
            }
            // selectedTrip is read only after the null check, and the early return skips loadData,
            // so nothing here reads it uninitialised.
            runOnUiThread({
                if (trip == null) {
                    btnToolbarImageButton.visibility = View.GONE
                    showAlert("", "Selected Trip Id not found. Please try again later.")
                    return@runOnUiThread
                }
                selectedTrip.logCustomEvent("guest_doc_open")
                loadData()
            })
        }

    }

    /**
     * Uses the same fetch as syncData, but marks isLoading and shows the main loading view instead
     * of the progress dialog.
     */
    private fun loadData() {
        isLoading = true
        // Clearing and notifying first removes stale rows while the new list is fetched.
        arrayList.clear()
        adapter.notifyDataSetChanged()

        showLoadingMain(true)

        GlobalScope.launch {
            val list = BrDataManager().syncGuestEDocs(selectedTrip.id!!)
            if(list != null){
                for(doc in list){
                    // The downloaded flag comes from whether the local PDF exists. It is computed
                    // on the background thread before the list reaches the UI.
                    doc.isDownloaded = checkIfFileExists(doc.id + ".pdf")
                }
            }
            runOnUiThread( {
                // A null list leaves arrayList empty, so the no-result text is shown.
                list?.let { arrayList.addAll(it) }
                showLoadingMain(false)
                if(arrayList.size == 0){
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.VISIBLE
                } else {
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.GONE
                }
                adapter.notifyDataSetChanged()
            })
        }
    }

    /**
     * Called from the reload button. It differs from loadData only in using showProgress and not
     * touching isLoading.
     */
    private fun syncData(){
        arrayList.clear()
        adapter.notifyDataSetChanged()

        showProgress(true)
        GlobalScope.launch {
            val list = BrDataManager().syncGuestEDocs(selectedTrip.id!!)
            if(list != null){
                for(doc in list){
                    doc.isDownloaded = checkIfFileExists(doc.id + ".pdf")
                }
            }
            runOnUiThread( {
                list?.let { arrayList.addAll(it) }
                showProgress(false)
                if(arrayList.size == 0){
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.VISIBLE
                } else {
                    findViewById<BrTextView>(R.id.txt_no_result).visibility = View.GONE
                }
                adapter.notifyDataSetChanged()
            })
        }
    }

    /**
     * Runs on the UI thread with a successful response body. It saves the body as "<id>.pdf" in
     * the trip's guest eDoc directory, marks the item downloaded, bumps the rating counter and
     * opens the viewer.
     */
    private fun doneDownloading(body: ResponseBody) {
        if (guestDocSelected == null) {
            Log.i("GuestDocs", "No selected daily cruiser")
            return
        }

        // Clearing the lock before saving means a failed save does not block the retry in the
        // catch block.
        hasDownloading = false
        try {
            val fPath = guestDocSelected!!.id + ".pdf"
            val outF = File(
                Utils.getDirectoryGuestEDoc(
                    this,
                    selectedTrip.id!!
                ), fPath
            )


            Utils.saveFile(body, outF)

            guestDocSelected!!.isDownloaded = true
            adapter.notifyDataSetChanged()

            hasDownloading = false

            // The preference is read, changed and assigned back so the setter stores the new
            // count. Any throw here, including from the !!, goes to the catch block.
            val ratingPreference = preferences.ratingPreference!!
            ratingPreference.dailyCruiserOpenedCount++
            preferences.ratingPreference = ratingPreference


            brNavHelper.gotoViewGuestEDoc(guestDocSelected!!)
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("GuestEdoc", "Error saving edoc", e)
            // Clearing the item flag lets downloadFile's guard accept the retry below.
            guestDocSelected!!.isDownloading = false
            // Saving failed: retry the download if the connection is up
            doAsync {
                // get() blocks the doAsync thread until the ping answers. The retry runs only when
                // connected.
                val isConnected = isPingConnected().get()

                runOnUiThread( {
                    if (isConnected) {
                        downloadFile(guestDocSelected!!)
                    }

                })
            }
        }

    }

    /**
     * Needs selectedTrip to be initialised. Example: for doc id 42 it checks for "42.pdf" in that
     * trip's directory.
     */
    private fun checkIfFileExists(filename: String): Boolean {
        return File(Utils.getDirectoryGuestEDoc(this, selectedTrip.id!!), filename).exists()
    }

    override fun onClick(v: View) {
        super.onClick(v)

        // Reloads only after a successful ping. When offline this click does nothing further.
        if (v.id == R.id.btn_toolbar_action_image) {
            doAsync {
                val isConnected = isPingConnected().get()
                runOnUiThread( {
                    if(isConnected){
                        syncData()
                    }
                })
            }

        }

    }



    /**
     * If a local copy exists and the device is online, the server list is fetched to confirm the
     * document is still offered before opening it. When offline, the local copy opens directly.
     * Without a local copy, a download starts if connected.
     */
    override fun onItemClickListener(view: View, position: Int) {

        if (view.id == R.id.layout_main) {
            val doc = arrayList[position] as GuestDoc

            if(checkIfFileExists(doc.id + ".pdf")){
                doAsync({
                    val isConnected = isPingConnected(false, false).get()
                    if(isConnected){
                        // Make sure the document still exists on the server before opening the local copy
                        brApiHelper.getGuestEDocs(selectedTrip.id!!) { data: List<GuestDoc>? ->
                            runOnUiThread( {
                                if (data != null) {
                                    // Example: the local file is "42.pdf" and the server returns
                                    // ids 41 and 43, so filtered is empty and the removal alert
                                    // shows instead of the viewer.
                                    val filtered = data.filter { guestEdoc : GuestDoc -> guestEdoc.id == doc.id}
                                    if(!filtered.isEmpty()){
                                        brNavHelper.gotoViewGuestEDoc(doc)
                                    } else {
                                        runOnUiThread({
                                            Log.i("GuestEDoc", "Opening eDoc attachment failed.")

                                            showAlert("GuestEDoc", "The eDoc you have selected has been removed.  Please press refresh to see the available list of eDocuments.")
                                        })
                                    }
                                } else {
                                    // A null server answer is treated like no answer, and the
                                    // local copy is opened.
                                    brNavHelper.gotoViewGuestEDoc(doc)
                                }
                            })
                        }
                    } else {
                        brNavHelper.gotoViewGuestEDoc(doc)
                    }
                })

            } else {
                doAsync {
                    val isConnected = isPingConnected().get()
                    runOnUiThread( {
                        if(isConnected){
                            downloadFile(doc)
                        }
                    })
                }
            }
        }

    }

    /**
     * Rejects a missing trip or document id, then refuses to start while any download runs or this
     * item is already downloading.
     */
    fun downloadFile(guestDoc: GuestDoc){

        if(selectedTrip.id == null){
            showAlert("", "Selected Trip Id not found. Please try again later.")
            return
        }

        if(guestDoc.id == null){
            showAlert("", "Selected eDocument Id not found. Please try again later.")
            return
        }
        if (hasDownloading || guestDoc.isDownloading) {
            return
        }
        // The flags are set and the adapter notified before the coroutine starts, so a second tap
        // during the download hits the guard above.
        hasDownloading = true
        guestDocSelected = guestDoc
        guestDoc.isDownloading = true
        adapter.notifyDataSetChanged()
        GlobalScope.launch {
            // The result is read below as a pair. second is an error whose message is checked, and
            // first is the response body passed to doneDownloading.
            val result = brApiHelper.downloadGuestEDoc(selectedTrip.id!!, guestDoc.id, object : OnAttachmentDownloadListener {
                override fun onAttachmentDownloadedSuccess() {
                    runOnUiThread({
                        Log.i("GuestDocs", "Downloading eDocument success")
                    })
                }

                override fun onAttachmentDownloadedError() {
                    runOnUiThread({
                        Log.i("GuestDocs", "Downloading eDocument attachment failed.")
                        showAlert("Download Failed", "The eDocument you have selected has been removed.  Please press refresh to see the available list of eDocuments.")
                    })
                }

                override fun onAttachmentDownloadedFinished() {
                    runOnUiThread({
                        Log.i("GuestDocs", "Downloading eDocument finished.")
                    })
                }

                // The percent is stored on the item so that rebinding the adapter shows progress.
                override fun onAttachmentDownloadUpdate(percent: Int) {
                    runOnUiThread({
                        guestDoc.downloadProgress = percent
                        adapter.notifyDataSetChanged()
                    })
                }
            })

            // A null result (no answer) clears the item's and the page's download flags.
            if (result == null) {
                runOnUiThread {
                    guestDoc.isDownloading = false
                    adapter.notifyDataSetChanged()
                    hasDownloading = false
                }
                return@launch
            }

            if (result.second != null) {
                // A "Not Found" message gets the removed-document alert, and any other error gets
                // the generic network alert. Both paths reset progress to 0 and clear both
                // download flags.
                if(result.second!!.message.contains("Not Found")){
                    runOnUiThread {
                        guestDoc.isDownloaded = false
                        guestDoc.downloadProgress = 0
                        guestDoc.isDownloading = false
                        adapter.notifyDataSetChanged()
                        hasDownloading = false
                        Log.i("GuestEdocs", "Downloading guest edoc attachment failed.")
                        showAlert("Download Failed", "The Guest eDoc you have selected has been removed.  Please press refresh to see the available list of eDocuments.")
                    }
                } else {
                    runOnUiThread {
                        guestDoc.isDownloaded = false
                        guestDoc.downloadProgress = 0
                        guestDoc.isDownloading = false
                        adapter.notifyDataSetChanged()
                        hasDownloading = false
                        Log.i("GuestEdocs", "Downloading guest edoc attachment failed.")
                        showAlert(
                            "Download Failed",
                            getString(R.string.dialog_error_network_message)
                        )
                    }
                }
            } else {
                // A body goes to doneDownloading on the UI thread. A pair holding neither value
                // only clears the flags.
                runOnUiThread {
                    if (result.first != null) {
                        doneDownloading(result.first!!)
                    } else {
                        guestDoc.isDownloading = false
                        adapter.notifyDataSetChanged()
                        hasDownloading = false
                    }
                }

            }
        }
    }

    /**
     * Keeps the dialog in dialogNoNetwork. Its click dismisses it and sets the field back to null.
     */
    override fun showAlertNetworkError() {
        dialogNoNetwork = showAlert(getString(R.string.no_internet_connection), getString(R.string.br_ama_dialog_error_network_guestdocs))
        dialogNoNetwork!!.setOnClickListener({
            dialogNoNetwork!!.dismiss()
            dialogNoNetwork = null
        }, null)
    }

    /**
     * Overridden with an empty body, so this page does nothing in the orientation hook.
     */
    override fun setOrientation() {
    }
}
