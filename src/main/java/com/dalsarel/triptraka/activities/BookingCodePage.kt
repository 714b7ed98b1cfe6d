/*
 * A screen for linking a booking to the account by entering a booking number and last name. On
 * setup, one background coroutine loads feature content, the account profile and the account
 * status, then fills the description, prefills the last name and decides whether to show the skip
 * button. Submitting registers the booking without a guest. A non-empty guest list opens a guest
 * picker with request code 108, and the picked guest id drives a second registration. That second
 * call resolves the trip locally or through BrDataManager, sets it active and navigates on.
 */
package com.dalsarel.triptraka.activities

import android.content.Intent
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.RegisterBookingResponse
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.BrTextView
import com.dalsarel.triptraka.widgets.CustomButtonLoading
import com.dalsarel.triptraka.widgets.CustomDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BookingCodePage : BrBaseActivity(){
    private lateinit var btnSubmit: CustomButtonLoading
    private lateinit var btnSkip: CustomButtonLoading
    private lateinit var etLname: EditText
    private lateinit var etBookingCode: EditText
    private var accountProfile: AccountProfile? = null
    private var bookingPageNote: String? = null
    /**
     * Set only in registerFail. The btn_confirm and btn_cancel branches of onClick dereference it,
     * so they rely on that dialog having been shown.
     */
    private var customDialog: CustomDialog? = null
    /**
     * Filled by loadData. Its canPreview flag controls the skip button and whether the failure
     * dialog keeps its confirm button.
     */
    private var accountStatus: AccountStatus? = null

    override fun contentLayoutResource(): Int {
        return R.layout.content_booking_code
    }

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Booking ID")
        setHasBack(true)
        setPageTitle(getString(R.string.br_ama_bookingnumber_title))
        // The notification icon is shown only once the account-created flow has reached its DONE
        // step.
        setHasNotification(preferences.accountCreatedIndex == AccountCreatedPage.STEP.DONE.ordinal)
    }

    override fun iniViews() {
        super.iniViews()
        btnSubmit = findViewById(R.id.btn_submit)
        btnSkip = findViewById(R.id.btn_skip)
        etBookingCode = findViewById(R.id.et_booking_number)
        etLname = findViewById(R.id.et_lname)
        // Makes links in the description clickable, including links in the HTML note loaded later
        // in loadData.
        findViewById<TextView>(R.id.txt_description).movementMethod =
                LinkMovementMethod.getInstance()

        btnSkip.setButton(false, "SKIP")

        btnSubmit.setButton(true, "SUBMIT")
        // Both buttons send clicks to this activity's onClick, which branches on the view id.
        btnSubmit.setOnClickListener(this)
        btnSkip.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()
        loadData()
    }

    private fun loadData() {
        // The three loads run one after another in one coroutine. Each result is applied to views
        // inside runOnUiThread, because views must not be touched from the background thread.
        GlobalScope.launch {
            val dataManager = BrDataManager()
            val content = dataManager.featureContent()
            content?.let récup@{
                content.addBookingPageNote?.let {
                    if (content.addBookingPageNote.isNullOrEmpty()) {
                        // The labelled return leaves only the récup block. An empty note keeps the
                        // layout's default description, and the profile and status loads still
                        // run.
                        return@récup
                    }
                    runOnUiThread {
                        findViewById<BrTextView>(R.id.txt_description).text = Html.fromHtml(content.addBookingPageNote)
                    }
                }
            }

            val brDataManager = BrDataManager()
            accountProfile = brDataManager.accountProfile()
            runOnUiThread {
                accountProfile?.let {
                    etLname.setText(it.lname)
                }
            }

            accountStatus = BrDataManager().accountStatus()
            runOnUiThread {
                accountStatus?.let {
                    // Called only when a status came back, which is why updateUI can unwrap
                    // accountStatus.
                    updateUI()
                }
            }
        }
    }

    private fun updateUI() {
        // The skip button is shown only when canPreview is true.
        btnSkip.visibility = if (accountStatus!!.canPreview!!) View.VISIBLE else View.GONE
    }

    private fun submitBooking() {
        Utils.hideKeyboard(this)
        val lastName: String = etLname.text.toString()
        val bookingCode: String = etBookingCode.text.toString()

        // Input is not trimmed, so whitespace-only entries pass this check.
        if (lastName.isEmpty() || bookingCode.isEmpty()) {
            showAlert("Please enter your booking number and last name", "")
        } else {
            showLoadingMain(true)
            GlobalScope.launch {
                // First registration, without a guest id. If the response is null, the loader is
                // hidden and nothing else happens.
                val registerBookingResponse = brApiHelper.registerBooking(bookingCode, lastName)

                runOnUiThread { showLoadingMain(false) }
                registerBookingResponse?.let {
                    val guests = it.guests!!
                    if (guests.isEmpty()) {
                        runOnUiThread {
                            registerFail(it)
                        }
                    } else {
                        runOnUiThread {
                            // The guests are copied into an ArrayList. 108 is the request code
                            // that onActivityResult matches.
                            brNavHelper.gotoGuestList(ArrayList<Guest>().apply { this.addAll(guests) }, 108)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the server's title and message, using empty strings when they are null. FIND CRUISE
     * goes to ship selection and TRY AGAIN only dismisses. Both buttons report to this activity's
     * onClick.
     */
    fun registerFail(registerBookingResponse: RegisterBookingResponse){
        customDialog = showAlertQuestion(registerBookingResponse.message.title.orEmpty(),
                registerBookingResponse.message.message.orEmpty(), "")
        customDialog!!.show()
        customDialog!!.setConfirmationText("FIND CRUISE")
        customDialog!!.setCancelText("TRY AGAIN")
        customDialog!!.setOnClickListener(this, this)
        // Users without preview rights get only TRY AGAIN. A null status counts as no preview.
        if (accountStatus?.canPreview != true)
            customDialog!!.hideConfirmation()
    }

    /**
     * Runs after a guest is picked. It repeats the registration with the same form values plus
     * guestId, then decides what to do from the trip id in the response.
     */
    fun registerBooking(guestId: String){
        showLoadingMain(true)
        val lastName: String = etLname.text.toString()
        val bookingCode: String = etBookingCode.text.toString()
        GlobalScope.launch {

            val registerBookingResponse = BrApiHelper(this@BookingCodePage).registerBooking(bookingCode, lastName, guestId)
            // A null response only hides the loader. No message is shown.
            if (registerBookingResponse == null) runOnUiThread { showLoadingMain(false) }
            registerBookingResponse?.let {
                val tripId = it.booking!!.tripId!!
                var trip: Trip? = TripRepository(this@BookingCodePage).find(tripId).get()
                // Trip is not found in local, means new trip, need to check if exist
                if (trip == null) {
                    trip = BrDataManager().trip(tripId)

                    // The trip is activated only if it is found remotely. Otherwise the loader is
                    // hidden silently.
                    trip?.let {
                        BrDataManager().updateNotification()

                        runOnUiThread {
                            preferences.tripActiveId = registerBookingResponse.booking!!.tripId
                            mainApplication.setHomeNeedsReload(true)
                            showLoadingMain(false)
                            // Users who have not finished account creation are sent back into that
                            // flow. Everyone else reaches the main page with the step-3 message
                            // and a home reload.
                            if (preferences.accountCreatedIndex != AccountCreatedPage.STEP.DONE.ordinal) {
                                brNavHelper.gotoAccountCreated()
                            } else {
                                val message = getString(R.string.accountcreated_title_step3)
                                mainApplication.setMessageInMainPage(message)
                                brNavHelper.gotoMainPage(true)
                            }
                        }
                    } ?: runOnUiThread { showLoadingMain(false) }
                    // Trip exists locally but is hidden: unhide it
                } else if (trip.isHidden!!) {
                    trip.isHidden = false
                    // The unhidden trip is saved before it is made the active trip, so the home
                    // reload sees it as visible.
                    TripRepository(this@BookingCodePage).updateTrip(trip)
                    runOnUiThread {
                        preferences.tripActiveId = registerBookingResponse.booking!!.tripId
                        mainApplication.setHomeNeedsReload(true)
                        showLoadingMain(false)
                        if (preferences.accountCreatedIndex != AccountCreatedPage.STEP.DONE.ordinal) {
                            brNavHelper.gotoAccountCreated()
                        } else {
                            val message = getString(R.string.accountcreated_title_step3)
                            mainApplication.setMessageInMainPage(message)
                            brNavHelper.gotoMainPage(true)
                        }
                    }
                } else {
                    // A local trip that is already visible means the booking is already added, so
                    // the user sees the already-available error.
                    runOnUiThread {
                        showLoadingMain(false)
                        val message =  getString(R.string.br_bookingnumber_dialog_error_cruiseavailable_message)
                        showAlert(message, "")
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Continues only for a successful result from the guest picker (request code 108). The
        // picker must return a "guest_id" extra.
        if (requestCode == 108 && resultCode == RESULT_OK) {
            val guestId = data!!.getStringExtra("guest_id")
            registerBooking(guestId!!)
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_submit -> {
                submitBooking()
            }
            R.id.btn_skip -> {
                // Skip and the dialog's confirm button both open ship selection for the stored
                // cruise line id.
                brNavHelper.gotoSelectShip(preferences.cruiseLineId!!)
            }
            R.id.btn_confirm -> {
                brNavHelper.gotoSelectShip(preferences.cruiseLineId!!)
                customDialog!!.dismiss()
            }
            R.id.btn_cancel -> {
                customDialog!!.dismiss()
            }
        }
    }

}
