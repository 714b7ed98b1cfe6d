/*
 * Lists the active trip's cruise information entries, marks each as downloaded when its PDF
 * already exists in the trip's cruise info directory, and downloads or opens the PDF when a row is
 * tapped. setUI looks up the active trip off the main thread and only then calls loadData, so
 * selectedTrip must be assigned before loadData, syncData, checkIfFileExists or downloadFile run.
 * Background work runs in GlobalScope coroutines or doAsync blocks, and list and adapter updates
 * are posted back with runOnUiThread. hasDownloading and recordSelected are shared by
 * downloadFile, doneDownloading and resetDownload, so only one download runs at a time and the
 * saved file can be matched to its item.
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
import com.dalsarel.triptraka.models.CruiseInfo
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.BrTextView
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync

class CruiseInfoPage: BrBaseRecyclerActivity() {
 /**
  * The item whose download is running; doneDownloading saves the response under its id and opens
  * it, so it must stay set until the result arrives.
  */
 private var recordSelected: CruiseInfo? = null
 /**
  * Set by downloadFile and cleared by resetDownload, doneDownloading or the Not Found branch;
  * while true, further download requests are ignored.
  */
 private var hasDownloading: Boolean = false
 /**
  * Assigned in setUI's coroutine; because it is lateinit, reading it before then throws.
  */
 private lateinit var selectedTrip: Trip

 override fun setOrientation() {
 }

 override fun iniData() {
  super.iniData()

  setAnalyticsScreenName("Cruise Information List")

  hasBack = true
  hasButtonAction = true
  pageTitle = getString(R.string.br_ama_cruiseinfo_title)
 }

 override fun setUI() {
  super.setUI()

  btnToolbarImageButton.visibility = View.VISIBLE
  btnToolbarImageButton.setImageResource(R.drawable.ic_reload)

  // The trip lookup blocks on get() off the main thread; preferences.tripActiveId must be non-null
  // or the !! throws.
  GlobalScope.launch {
   val tripRepo = BrTripRepository(this@CruiseInfoPage)
   val trip = tripRepo.find(preferences.tripActiveId!!).get() as Trip?
   if (trip == null) {
    runOnUiThread { btnToolbarImageButton.visibility = View.GONE }
    return@launch
   }
   selectedTrip = trip

   // loadData runs only after selectedTrip is assigned, since it reads selectedTrip.id.
   runOnUiThread {
    selectedTrip.logCustomEvent("cruise_information_open")
    loadData()
   }
  }
 }

 private fun loadData(){
  isLoading = true
  // Clearing and notifying first removes stale rows while the loading view is shown.
  arrayList.clear()
  adapter.notifyDataSetChanged()

  showLoadingMain(true)

  GlobalScope.launch {
   val dataManager = BrDataManager()
   // Only the first element of the result is used; a null result leaves items empty, which shows
   // the no result text.
   val rs = dataManager.syncCruiseInfo(selectedTrip.id!!, true)

   val items = mutableListOf<CruiseInfo>()
   if (rs != null) {
    for (cruiseInfo in rs.first) {
     // The file name is the item's id plus ".pdf", so an item with id 42 counts as downloaded when
     // 42.pdf exists.
     cruiseInfo.isDownloaded = checkIfFileExists(cruiseInfo.id + ".pdf")
     items.add(cruiseInfo)
    }
   }

   // Items are built on the background thread and added to arrayList only on the UI thread, so the
   // list never changes under the adapter off the main thread.
   runOnUiThread {
    arrayList.addAll(items)
    showLoadingMain(false)

    if (arrayList.size == 0) {
     this@CruiseInfoPage.findViewById<BrTextView>(R.id.txt_no_result).visibility = View.VISIBLE
    }
    else {
     this@CruiseInfoPage.findViewById<BrTextView>(R.id.txt_no_result).visibility = View.GONE
    }

    adapter.notifyDataSetChanged()
   }
  }
 }

 /**
  * Runs the same fetch as loadData, but shows the progress indicator instead of the main loading
  * view and leaves isLoading unchanged; the toolbar reload button calls it.
  */
 private fun syncData(){
  arrayList.clear()
  adapter.notifyDataSetChanged()
  showProgress(true)

  GlobalScope.launch {
   val dataManager = BrDataManager()
   val rs = dataManager.syncCruiseInfo(selectedTrip.id!!, true)

   val items = mutableListOf<CruiseInfo>()
   if (rs != null) {
    for (cruiseInfo in rs.first) {
     cruiseInfo.isDownloaded = checkIfFileExists(cruiseInfo.id + ".pdf")
     items.add(cruiseInfo)
    }
   }

   runOnUiThread {
    arrayList.addAll(items)
    showProgress(false)

    if (arrayList.size == 0) {
     this@CruiseInfoPage.findViewById<BrTextView>(R.id.txt_no_result).visibility = View.VISIBLE
    }
    else {
     this@CruiseInfoPage.findViewById<BrTextView>(R.id.txt_no_result).visibility = View.GONE
    }

    adapter.notifyDataSetChanged()
   }
  }
 }

 override fun showAlertNetworkError(){
  dialogNoNetwork = showAlert(getString(R.string.no_internet_connection), getString(R.string.br_ama_dialog_error_network_cruiseifo))
  // The button dismisses the dialog and clears dialogNoNetwork, so the next network error builds a
  // new dialog.
  dialogNoNetwork!!.setOnClickListener(View.OnClickListener {
   this@CruiseInfoPage.dialogNoNetwork!!.dismiss()
   this@CruiseInfoPage.dialogNoNetwork = null
  }, null)
 }

 override fun onClick(v: View) {
  super.onClick(v)

  when (v.id) {
   (R.id.btn_toolbar_action_image) -> {
    // The reload runs only when the ping succeeds; without a connection the tap does nothing.
    doAsync {
     val isConnected = isPingConnected().get()
     runOnUiThread {
      if(isConnected) {
       syncData()
      }
     }
    }

   }
  }
 }

 /**
  * Called on the UI thread with the downloaded body; writes it to "<id>.pdf" in the trip's cruise
  * info directory, marks the item downloaded and opens it.
  */
 private fun doneDownloading(response: ResponseBody){
  if (recordSelected == null) {
   Log.i("CruiseInformation", "No selected cruise information")
   return
  }
  // Cleared before saving so the retry in the catch block is not blocked by the single-download
  // guard.
  hasDownloading = false

  try {
   val fileName = recordSelected!!.id + ".pdf"
   val dirFiles = Utils.getDirectoryCruiseInfo(this@CruiseInfoPage, selectedTrip.id!!)
   val fileNew = File(dirFiles, fileName)

   Utils.saveFile(response, fileNew)
   recordSelected!!.isDownloaded = true

   adapter.notifyDataSetChanged()

   hasDownloading = false
   brNavHelper.gotoViewCruiseInfo(recordSelected!!)
  } catch (e: Throwable) {
   e.printStackTrace()
   Log.e("CruiseInformation", "Error saving cruise information", e)
   // Clearing the item's flag lets downloadFile accept the same item again on retry.
   recordSelected!!.isDownloading = false
   // Saving failed: download again if the server is reachable
   doAsync {
    val isConnected = isPingConnected().get()
    runOnUiThread {
     if (isConnected) {
      downloadFile(recordSelected!!)
     }
    }
   }
  }
 }

 private fun checkIfFileExists(filename: String): Boolean {
  val dirFiles = Utils.getDirectoryCruiseInfo(this@CruiseInfoPage, selectedTrip.id!!)
  val fileVideo = File(dirFiles, filename)

  return fileVideo.exists()
 }

 override fun onItemClickListener(view: View, position: Int) {
  when (view.id) {
   (R.id.layout_main) -> {
    val item = arrayList[position] as CruiseInfo

    // With the PDF on disk, a successful ping fetches the server list to check that the item still
    // exists; a null list or no connection opens the local copy anyway, and only a list lacking
    // the item's id shows the removed alert.
    if (checkIfFileExists(item.id + ".pdf")) {
     doAsync {
      val isConnected = isPingConnected(false, false).get()
      if (isConnected) {
       brApiHelper.getCruiseInfos(selectedTrip.id!!) { records: List<CruiseInfo>? ->
        runOnUiThread {
         if (records != null) {
          val filterResult = records.filter { p -> p.id == item.id }
          if (filterResult.isNotEmpty()) {
           brNavHelper.gotoViewCruiseInfo(item)
          } else {
           runOnUiThread {
            Log.i("CruiseInformation", "Opeining cruise information attachment failed.")
            showAlert(
             "Cruise Information",
             "The Cruise Information you have selected has been removed.  Please press refresh to see the available list of Cruise Information."
            )
           }
          }
         } else {
          brNavHelper.gotoViewCruiseInfo(item)
         }
        }
       }
      } else {
       brNavHelper.gotoViewCruiseInfo(item)
      }
     }
    }
    else {
     // Without a local file the item is downloaded only when connected.
     doAsync {
      val isConnected = isPingConnected().get() as Boolean

      runOnUiThread {
       if (isConnected) {
        downloadFile(item)
       }
      }
     }
    }
   }
  }
 }

 /**
  * Checks both ids and the single-download guard, marks the item as downloading, then calls
  * downloadCruiseInfo in a coroutine; the listener only logs, alerts and updates progress, while
  * the returned pair decides the outcome.
  */
 fun downloadFile(cruiseInfo: CruiseInfo){
  if(selectedTrip.id == null){
   showAlert("", "Selected Trip Id not found. Please try again later.")
   return
  }
  if(cruiseInfo.id == null){
   showAlert("", "Selected Cruise Information Id not found. Please try again later.")
   return
  }

  // Returns without changes when any download is running or this item is already downloading.
  if(hasDownloading || cruiseInfo.isDownloading){
   return
  }
  else{
   hasDownloading = true
  }

  // Set here so doneDownloading knows which item the response body belongs to.
  recordSelected = cruiseInfo
  cruiseInfo.isDownloading = true
  adapter.notifyDataSetChanged()

  val page = this@CruiseInfoPage
  GlobalScope.launch {
   val downloadResult = brApiHelper.downloadCruiseInfo(selectedTrip.id!!, cruiseInfo.id, object : OnAttachmentDownloadListener {
    override fun onAttachmentDownloadedSuccess() {
     runOnUiThread {
      Log.i("CruiseInformation", "Downloading cruise information success")
     }
    }

    override fun onAttachmentDownloadedError() {
     runOnUiThread {
      Log.i("CruiseInformation", "Downloading cruise information attachment failed.")
      showAlert(
       "Download Failed",
       "The cruise information you have selected has been removed.  Please press refresh to see the available list of cruise information."
      )

     }
    }

    override fun onAttachmentDownloadedFinished() {
     runOnUiThread {
      Log.i("CruiseInformation", "Downloading cruise information finished.")
     }
    }

    override fun onAttachmentDownloadUpdate(percent: Int) {
     runOnUiThread {
      // The percent is stored on the item and the adapter redrawn so the row can show progress.
      cruiseInfo.downloadProgress = percent
      adapter.notifyDataSetChanged()
     }
    }
   })

   // The pair's second holds an error and its first the response body; a null pair, or no error
   // with a null body, ends in resetDownload.
   if (downloadResult != null) {
    if (downloadResult.second != null) {
     // Only an error whose message contains "Not Found" resets the item's progress and reports the
     // item as removed. Any other error clears the download flags.
     if (downloadResult.second!!.message?.contains("Not Found") == true) {
      runOnUiThread {
       cruiseInfo.isDownloaded = false
       cruiseInfo.downloadProgress = 0
       cruiseInfo.isDownloading = false

       adapter.notifyDataSetChanged()

       hasDownloading = false
       Log.i("CruiseInformation", "Downloading cruise information attachment failed.")

       page.showAlert(
        "Download Failed",
        "The Cruise Information you have selected has been removed.  Please press refresh to see the available list of Cruise Information."
       )
      }
     } else {
      resetDownload(cruiseInfo)
     }
    } else {
     runOnUiThread {
      if(downloadResult.first != null) {
       doneDownloading(downloadResult.first!!)
      } else {
       resetDownload(cruiseInfo)
      }
     }
    }
   } else {
    resetDownload(cruiseInfo)
   }
  }
 }

 /**
  * Posts to the UI thread, so the coroutine may call it directly; clears the item's flag and
  * hasDownloading so a new download can start, but leaves downloadProgress unchanged.
  */
 private fun resetDownload(cruiseInfo: CruiseInfo) {
  runOnUiThread {
   cruiseInfo.isDownloading = false
   adapter.notifyDataSetChanged()
   hasDownloading = false
  }
 }
}
