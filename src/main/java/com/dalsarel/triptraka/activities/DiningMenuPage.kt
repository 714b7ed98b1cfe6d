/*
 * Lists the dining menus for one ship restaurant on one date and lets the user download a menu as
 * a PDF and open it. The restaurant comes back from another screen through onActivityResult, and
 * the date comes from a picker. Both paths feed loadDiningMenu, which fetches only once both are
 * set. Network work runs in GlobalScope coroutines, and results return through runOnUiThread,
 * where the shared arrayList and adapter are changed. Downloaded files are stored per trip and
 * restaurant as "<id>.pdf", and checkIfFileExists looks in that same folder to decide whether a
 * tap opens the menu or downloads it first.
 */
package com.dalsarel.triptraka.activities

import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.interfaces.OnAttachmentDownloadListener
import com.dalsarel.triptraka.models.DiningMenu
import com.dalsarel.triptraka.models.ShipRestaurant
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.CustomDialog
import java.io.File
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync

class DiningMenuPage : BrBaseRecyclerActivity(), View.OnClickListener {

    /**
     * While true, downloadFile returns at once, so only one menu downloads at a time; it is
     * cleared on a failed download and in doneDownloading.
     */
    private var hasDownloading = false
    private var restaurantSelected: ShipRestaurant? = null
    /**
     * Held as year-month-day, with month and day padded to two digits by the picker callback.
     */
    private var dateSelected: String? = null
    private var tripId : String? = null
    /**
     * doneDownloading reads the menu from here rather than from a parameter, so downloadFile sets
     * it before the download starts.
     */
    private var foodMenuSelected: DiningMenu? = null

    // Views
    private lateinit var txtNoResult: TextView
    private lateinit var txtRestaurant: TextView
    private lateinit var txtDate: TextView
    private lateinit var vgDate : ViewGroup


    private var picker : DatePickerDialog? = null
    private var customDialog: CustomDialog? = null

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Dining Menu")
        setHasBack(true)
        setPageTitle(getString(R.string.br_ama_diningmenu_title))
        // Later dereferenced with !! when building the storage folder, so an active trip is
        // assumed.
        tripId = preferences.tripActiveId

        val accountCreatedIndex = preferences.accountCreatedIndex
        val doneIndex = AccountCreatedPage.STEP.DONE.ordinal

        // Notifications are enabled only when the stored account-creation step equals DONE's
        // ordinal; a null index disables them.
        setHasNotification(
            accountCreatedIndex != null && accountCreatedIndex == doneIndex
        )
    }

    override fun iniViews() {
        super.iniViews()

        val layoutRestaurant = findViewById<ViewGroup>(R.id.layout_restaurant)
        txtRestaurant = findViewById(R.id.txt_name)

        vgDate = findViewById(R.id.layout_date)
        txtDate = findViewById(R.id.txt_date)

        txtNoResult = findViewById(R.id.txt_no_result)

        vgDate.setOnClickListener(this)
        layoutRestaurant.setOnClickListener(this)

        // The trip is looked up off the main thread, and the event is logged on the UI thread;
        // both the active trip id and the found trip are asserted non-null.
        GlobalScope.launch {

            val trip = BrTripRepository(this@DiningMenuPage)
                .find(preferences.tripActiveId!!).get() as Trip?
            runOnUiThread {
                trip!!.logCustomEvent("dining_menu_open")
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when(v.id){
            R.id.btn_confirm -> {
                // Sends the user to ship selection for the stored cruise line before closing the
                // dialog.
                brNavHelper.gotoSelectShip(preferences.cruiseLineId!!)
                customDialog!!.dismiss()
            }

            R.id.btn_cancel -> {
                customDialog!!.dismiss()
            }

            R.id.layout_date -> {
                // Get Current Date
                val c = Calendar.getInstance()
                val mDay = c[Calendar.DAY_OF_MONTH]
                val mMonth = c[Calendar.MONTH]
                val mYear = c[Calendar.YEAR]

                // Launch Date Picker Dialog
                picker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    // Display Selected date in textbox
                    var monthStr = (month + 1).toString()
                    var dayStr = (dayOfMonth).toString()

                    // The picker's month is zero-based, so month 2 becomes "3" and then "03"; days
                    // below 10 are padded the same way.
                    if((month + 1) < 10)
                        monthStr = "0$monthStr"
                    if(dayOfMonth < 10)
                        dayStr = "0$dayStr"

                    dateSelected = "$year-$monthStr-$dayStr"
                    txtDate.text = dateSelected
                    // Refetches at once; this does nothing until a restaurant has also been
                    // chosen.
                    loadDiningMenu()
                }, mYear, mMonth, mDay)
                picker!!.show()
            }

            R.id.layout_restaurant -> {

                // The chosen restaurant arrives back in onActivityResult.
                brNavHelper.gotoSelectRestaurant()
            }
        }
    }

    /**
     * Shows the date row once a restaurant is set; the no-result text appears only when restaurant
     * and date are both set and the list is empty.
     */
    fun updateUI() {
        txtNoResult.visibility = View.GONE

        if(restaurantSelected != null) {
            vgDate.visibility = View.VISIBLE
            Log.d(this, "ShipRestaurant", "Selected restaurant " + restaurantSelected!!.name)

            txtRestaurant.text = restaurantSelected!!.name

            if(dateSelected != null) {
                if (arrayList.isEmpty()) {
                    txtNoResult.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun loadDiningMenu() {

        if(dateSelected != null &&
            restaurantSelected != null) {
            // Clears the list at once so stale menus don't stay visible while loading.
            arrayList.clear()
            showLoadingMain(true)

            // Snapshots the selection so the check on the UI thread can tell whether the user
            // changed restaurant or date while the request was running.
            val restaurant = restaurantSelected!!
            val date = dateSelected!!
            GlobalScope.launch {
                val list = BrApiHelper(this@DiningMenuPage).getDiningMenus(
                    restaurant.id!!,
                    date
                )

                // Results are put into the adapter's list. Each one is flagged as downloaded
                // if "<id>.pdf" is already in this trip and restaurant's folder.
                val menus = list?.map {
                    // Check if it already exists
                    val fileExists = checkIfFileExists("${it.id}.pdf")
                    // Flags menus already on disk, so the row can show them as downloaded.
                    it.isDownloaded = fileExists
                    it
                }

                // UI Thread
                runOnUiThread {
                    // The restaurant is compared by reference, so a new parcel from
                    // onActivityResult counts as a change even for the same restaurant; stale
                    // results are dropped.
                    if (restaurant !== restaurantSelected || date != dateSelected) {
                        return@runOnUiThread
                    }
                    arrayList.clear()
                    // A null result leaves the list empty, so updateUI shows the no-result text.
                    menus?.let { arrayList.addAll(it) }
                    adapter.notifyDataSetChanged()
                    showLoadingMain(false)
                    updateUI()
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == RESULT_OK){
            if(data != null){
                // Any successful result that carries data replaces the restaurant; requestCode is
                // not checked.
                restaurantSelected = data.getParcelableExtra("sr_data") as ShipRestaurant?
                updateUI()
                loadDiningMenu()
            }
        }
    }

    /*
    *
    * BaseRecyclerView Methods
    * */
    override fun contentLayoutResource() = R.layout.content_diningmenu

    override fun onItemClickListener(view: View, position: Int) {
        if(view.id == R.id.layout_main) {

            // Assumes every item in arrayList is a DiningMenu.
            val diningMenu = arrayList[position] as DiningMenu

            // check if exist
            val diningMenuFileName = diningMenu.id + ".pdf"
            val exists = checkIfFileExists(diningMenuFileName)

            if (exists) {
                // ViewMenu if file exists
                brNavHelper.gotoViewDiningMenu(diningMenu)
            }
            else{
                // Check connection first
                doAsync {
                    // Blocks this background thread until the ping finishes; when offline, the tap
                    // does nothing.
                    val isConnected = isPingConnected().get() as Boolean

                    // UI Thread
                    runOnUiThread {
                        if (isConnected) {
                            // Download the file
                            downloadFile(diningMenu, position)
                        }
                    }
                }
            }
        }
    }

    fun downloadFile(foodMenu: DiningMenu, position: Int){

        // Ignores the tap while any download runs or this menu is already downloading.
        if(hasDownloading || foodMenu.isDownloading){
            return
        }

        // Set boolean
        hasDownloading = true

        foodMenuSelected = foodMenu

        foodMenu.isDownloading = true
        // Redraws the list so the row can show its downloading state.
        adapter.notifyDataSetChanged()

        // Download it!
        GlobalScope.launch {
            // Returns the response body, or null on failure, while progress callbacks run in the
            // meantime.
            val res = brApiHelper.downloadFoodMenu(restaurantSelected!!.id!!, foodMenu.id!!, object : OnAttachmentDownloadListener {
                override fun onAttachmentDownloadedSuccess() {
                    android.util.Log.d("PROGRESS", "SUCCESS")
                }

                override fun onAttachmentDownloadedError() {
                }

                override fun onAttachmentDownloadedFinished() {

                }

                override fun onAttachmentDownloadUpdate(percent: Int) {
                    android.util.Log.d("PROGRESS", percent.toString())

                    // Update the menu's progress
                    runOnUiThread {
                        // Progress is written on the UI thread because the adapter reads it while
                        // drawing.
                        foodMenu.downloadProgress = percent
                        adapter.notifyDataSetChanged()
                    }
                }

            })

            // On success, the file is saved on the UI thread; on failure, both flags are cleared
            // so the menu can be tapped again.
            if (res != null) {
                runOnUiThread {
                    doneDownloading(position, res)
                }
            } else {
                runOnUiThread {
                    hasDownloading = false
                    foodMenu.isDownloading = false
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Writes the body to the same path that checkIfFileExists checks, so later taps open the file
     * directly.
     */
    private fun doneDownloading(position: Int, body: ResponseBody) {

        // Set boolean
        hasDownloading = false

        // Save File
        val fileName = foodMenuSelected!!.id + ".pdf"
        val dir = Utils.getDirectoryDiningMenu(this, tripId!!, restaurantSelected!!.id!!)
        val file = File(dir, fileName)

        try {
            Utils.saveFile(body, file)
        } catch (e: IOException) {
            e.printStackTrace()
            // Deletes a partly written file so it is not taken for a finished download.
            file.delete()
            foodMenuSelected!!.isDownloading = false
            adapter.notifyDataSetChanged()
            return
        }
        foodMenuSelected!!.isDownloaded = true
        adapter.notifyDataSetChanged()
        hasDownloading = false
        // Opens the viewer for the menu just saved.
        brNavHelper.gotoViewDiningMenu(foodMenuSelected!!)
    }

    /**
     * Looks in the active trip and current restaurant's folder; both tripId and restaurantSelected
     * must be non-null.
     */
    private fun checkIfFileExists(filename: String) : Boolean{

        // Look for the file in the dining menu directory
        val dir = Utils.getDirectoryDiningMenu(this, tripId!!, restaurantSelected!!.id!!)
        val file = File(dir, filename)

        return file.exists()
    }


    companion object {

        const val REQUEST_RESTAURANT_ACTION = 101
    }
}
