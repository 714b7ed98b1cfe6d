/*
 * Lists the cruise offers of the active trip and opens an offer's PDF when it is already on disk,
 * otherwise downloading it first. iniData loads the active trip and the "Benefits" feature data on
 * a background coroutine. setUI then runs loadData, which fills arrayList and marks each offer as
 * downloaded when its PDF exists. A tap goes through onItemClickListener, which may first ask
 * whether the user is a travel advisor, then proceedViewOffer, which either navigates or pings and
 * calls downloadFile. downloadFile and doneDownloading share hasDownloading and offerSelected, so
 * a new download cannot start while one is in progress.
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
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.models.Trip
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync

class BrOffersPage : BrBaseRecyclerActivity() {

    /**
     * Assigned only inside the iniData coroutine and only when the trip is found, so readers must
     * check isInitialized before use.
     */
    private lateinit var selectedTrip: Trip
    private var featureButtonItem: FeatureButtonItem? = null

    /**
     * Set when downloadFile starts and cleared by resetDownload, doneDownloading or the "Not
     * Found" branch; while it is true, every call to downloadFile returns early.
     */
    private var hasDownloading: Boolean = false
    /**
     * The offer whose download started last; doneDownloading saves the received body under this
     * offer's id.
     */
    private var offerSelected: Offer? = null
    /**
     * Set by the first failed save and cleared by a successful save or by the second failure,
     * which shows an alert instead of retrying.
     */
    private var isSaveRetried = false

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Cruise Offers")

        this.setHasBack(true)
        this.setPageTitle("Cruise Offers")

        GlobalScope.launch {
            val tripId = preferences.tripActiveId
            val tripRepo = BrTripRepository(this@BrOffersPage)
            val trip = tripRepo.find(tripId!!).get() as Trip?

            val featureRepository = FeatureRepository(this@BrOffersPage)
            // Holds the travel advisor message that the click handler reads; it stays null until
            // this coroutine reaches this line.
            this@BrOffersPage.featureButtonItem = featureRepository.getFeatureButtonData("Benefits", tripId)

            // If the trip is not found, selectedTrip stays unassigned and checkIfFileExists
            // returns false for every offer.
            if (trip != null) {
                this@BrOffersPage.selectedTrip = trip
            }
        }


    }

    override fun onItemClickListener(view: View?, position: Int) {
        if (view == null)
            return

        if (view.id == R.id.layout_main)
        {
            // Positions index arrayList, which loadData fills only with Offer objects.
            val offer = arrayList[position] as Offer

            val availableForTravelAgent = offer.isAvailableForTravelAgent

            // Offers hidden from travel agents ask the user before opening
            if (availableForTravelAgent != null && !availableForTravelAgent) {

                // Default text, used unless the feature data supplies its own
                // travelAdvisorMessage.
                var messageAlert = "This offer is unavailable to travel advisor at this time."

                if (featureButtonItem?.travelAdvisorMessage != null) {
                    messageAlert = featureButtonItem!!.travelAdvisorMessage!!
                }

                val dialog = showAlertQuestion(
                    "",
                    "Are you a travel advisor?",
                    ""
                )

                dialog.setConfirmationText("Yes")
                dialog.setCancelText("No")

                // The first handler only shows messageAlert and never opens the offer; the second
                // handler opens it.
                dialog.setOnClickListener(
                    {
                        dialog.dismiss()

                        showAlert("", messageAlert)
                    },
                    {
                        proceedViewOffer(offer)

                        dialog.dismiss()
                    }
                )

                dialog.show()
            }
            else
            {
                proceedViewOffer(offer)
            }

        }
    }

    fun proceedViewOffer(offer: Offer) {
        // Uses the same name pattern as loadData and doneDownloading, for example id 42 becomes
        // "42.pdf".
        val filename = "${offer.id}.pdf"

        val fileExists = checkIfFileExists(filename)
        if (fileExists) {
            brNavHelper.gotoViewCruiseOffer(offer)
        } else {
            // The ping result is awaited off the UI thread. When the ping fails, nothing is shown
            // and no download starts.
            doAsync {
                val pingConnected = isPingConnected().get()

                runOnUiThread {
                    if (pingConnected) {
                        downloadFile(offer)
                    }
                }
            }
        }
    }



    fun downloadFile(offer: Offer) {
        // The API call uses offerId, while the local file name uses id.
        if (offer.offerId == null) {
            showAlert("", "Selected Offer Id not found. Please try again later.")
            return
        }

        // The page-wide flag blocks any second offer, and the per-offer flag blocks a repeated tap
        // on the same one.
        if (hasDownloading || offer.isDownloading)
            return

        this.hasDownloading = true

        this.offerSelected = offer

        offer.isDownloading = true
        // Redraws the list so the row shows its downloading state.
        adapter.notifyDataSetChanged()

        GlobalScope.launch {
            // The result pair carries the response body in first and an error in second.
            val result = brApiHelper.downloadOfferAttachment(offer.offerId, object : OnAttachmentDownloadListener {
                override fun onAttachmentDownloadedSuccess() {
                    runOnUiThread {
                        Log.i("OfferAttachment", "Downloading cruise offer success")
                    }
                }

                override fun onAttachmentDownloadedError() {
                    runOnUiThread {
                        Log.i("OfferAttachment", "Downloading cruise offer attachment failed.")
                        showAlert("Download Failed", "The Cruise Offer you have selected doesn't have attachment uploaded.")
                    }
                }

                override fun onAttachmentDownloadedFinished() {
                    runOnUiThread {
                        Log.i("OfferAttachment", "Downloading cruise offer finished.")
                    }
                }

                // Stores the percent on the offer itself, so the adapter can draw that row's
                // progress.
                override fun onAttachmentDownloadUpdate(percent: Int) {
                    runOnUiThread {
                        offer.downloadProgress = percent
                        adapter.notifyDataSetChanged()
                    }
                }

            })

            if (result != null) {

                if (result.second != null) {
                    val errorResponse = result.second!!

                    // A "Not Found" error is treated as the offer having been removed. It also
                    // clears isDownloaded and tells the user to refresh, while other errors just
                    // reset the row without a message.
                    if (errorResponse.message.contains("Not Found")) {
                        runOnUiThread {
                            offer.isDownloaded = false
                            offer.downloadProgress = 0
                            offer.isDownloading = false
                            adapter.notifyDataSetChanged()
                            this@BrOffersPage.hasDownloading = false

                            Log.i("OfferAttachment", "Downloading cruise offer attachment failed.")
                            showAlert("OfferAttachment Failed", "The Cruise Offer you have selected has been removed.  Please press refresh to see the available list of Cruise Offer.")
                        }
                    } else {
                        runOnUiThread { resetDownload(offer) }
                    }
                } else {
                    // With no error, a body is saved and opened; a missing body resets the row.
                    runOnUiThread {
                        if (result.first != null) {
                            doneDownloading(result.first!!)
                        } else {
                            resetDownload(offer)
                        }
                    }
                }
            } else {
                runOnUiThread { resetDownload(offer) }
            }
        }
    }

    /**
     * Clears progress and both downloading flags so the offer can be tapped again, and leaves
     * isDownloaded unchanged.
     */
    private fun resetDownload(offer: Offer) {
        offer.downloadProgress = 0
        offer.isDownloading = false
        adapter.notifyDataSetChanged()
        hasDownloading = false
    }

    private fun doneDownloading(body: ResponseBody) {

        if (this.offerSelected == null) {
            Log.i("Cruise Offer", "No selected cruise offer")
            return
        }

        this.hasDownloading = false

        try {
            val fname = "${this.offerSelected!!.id}.pdf"

            // If selectedTrip was never assigned, this access throws and is handled in the catch
            // block like a failed save.
            val offerDir = Utils.getDirectoryOffers(this, selectedTrip.id!!)
            val file = File(offerDir, fname)

            Utils.saveFile(body, file)
            isSaveRetried = false

            this.offerSelected!!.isDownloaded = true
            adapter.notifyDataSetChanged()

            hasDownloading = false

            val rating = preferences.ratingPreference
            // Adds one per successful save, for example 3 becomes 4, then writes the preference
            // back.
            rating!!.dailyCruiserOpenedCount = rating.dailyCruiserOpenedCount + 1
            preferences.ratingPreference = rating

            this.brNavHelper.gotoViewCruiseOffer(this.offerSelected!!)

        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("CruiseOffer", "Error saving cruise offer", e)

            // offerSelected is still the failed offer here, so that offer's row is the one reset.
            resetDownload(this.offerSelected!!)
            // Only one automatic retry, so a save that keeps failing is reported instead of
            // downloading again and again.
            if (isSaveRetried) {
                isSaveRetried = false
                showAlert("Download Failed", "The Cruise Offer could not be saved. Please try again.")
                return
            }
            isSaveRetried = true

            // Retry the download when a connection is available
            doAsync {
                val pingConnected = isPingConnected().get()

                runOnUiThread {
                    if (pingConnected) {
                        // hasDownloading was cleared by resetDownload above, so downloadFile does
                        // not return early for this retry.
                        downloadFile(this@BrOffersPage.offerSelected!!)
                    }
                }
            }
        }
    }

    /**
     * False while selectedTrip is not assigned yet (or the trip was not found).
     */
    internal fun checkIfFileExists(filename: String): Boolean {
        if (!this::selectedTrip.isInitialized) return false
        val offerDir = Utils.getDirectoryOffers(this, selectedTrip.id!!)
        return File(offerDir, filename).exists()
    }

    override fun iniViews() {
        super.iniViews()

        recyclerView = findViewById(R.id.recycler_view)
    }

    override fun setUI() {
        super.setUI()

        loadData()
    }

    private fun loadData() {
        // Read on the UI thread before the coroutine starts; the !! throws when no trip is active.
        val tripId = preferences.tripActiveId!!
        showProgress(true)
        // Cleared before reloading so offers are not listed twice; new items are added on the
        // UI thread and shown by the notify there.
        arrayList.clear()

        GlobalScope.launch {
            val dataManager = BrDataManager()
            val offers = dataManager.offers(tripId, true)

            offers?.let {
                Log.d("TEST", "OFFERS " + offers.size)

                for(offer in offers)
                {
                    // Checked on the background thread; gives false for all offers if selectedTrip
                    // is not yet assigned.
                    offer.isDownloaded = checkIfFileExists("${offer.id}.pdf")

                    // Each add is posted to the UI thread, so arrayList is only changed there.
                    runOnUiThread { arrayList.add(offer) }
                }
            }

            runOnUiThread {
                showProgress(false)
            }

            // A null or empty list shows the no-result view. Otherwise one notify is posted after
            // all the adds, so it runs after them and shows the whole list.
            if (offers == null || offers.isEmpty()) {
                runOnUiThread {
                    showNoResult(true)
                }
            } else {
                runOnUiThread {

                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
