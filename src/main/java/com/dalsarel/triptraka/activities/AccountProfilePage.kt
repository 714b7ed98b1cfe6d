/*
 * Shows and edits the signed-in user's account profile and the booking for the active trip. setUI
 * loads the active trip in the background, then loadData fetches the profile and booking and fills
 * the screen on the UI thread. The name, email and cabin editors are inline panels that swap with
 * their read-only rows, and onClick keeps at most one open. Saves and guest changes run off the UI
 * thread, show a loading overlay, and post their results back with runOnUiThread. Guest selection
 * goes out to a guest list screen and returns through onActivityResult under request code 108.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.AccountProfile
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.Booking
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.BrButton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

class AccountProfilePage : BrBaseActivity() {

    private lateinit var txtName: TextView
    private lateinit var txtEmail: TextView
    private lateinit var txtTrip: TextView
    private lateinit var txtTripDescription: TextView
    private lateinit var txtBookingNumber: TextView
    private lateinit var txtCabinNumber: TextView
    private lateinit var txtGuestName: TextView
    private lateinit var txtClientId: TextView

    private lateinit var btnEditName: ViewGroup
    private lateinit var btnEditEmail: ViewGroup
    private lateinit var btnEditGuest: ViewGroup
    private lateinit var btnEditCabin: ViewGroup

    private lateinit var layoutEditEmail: ViewGroup
    private lateinit var layoutEditname: ViewGroup
    private lateinit var layoutEmailValue: ViewGroup
    private lateinit var layoutEditCabin: ViewGroup
    private lateinit var layoutMoreInfo: ViewGroup
    private lateinit var layoutLoading: ViewGroup

    private lateinit var etFname: EditText
    private lateinit var etLname: EditText
    private lateinit var etEmail: EditText
    private lateinit var etCabin: EditText
    /**
     * Null means the trip has no booking yet, which updateBookingInfoUI shows as the not-entered
     * label.
     */
    private var booking: Booking? = null

    private var accountProfile: AccountProfile? = null
    /**
     * Set only inside the coroutine in setUI, so any handler that reads it before that coroutine
     * finishes throws UninitializedPropertyAccessException.
     */
    lateinit var activeTrip: Trip
    /**
     * Filled by loadStatus and read right after the fetch to choose between the verified and plain
     * email text.
     */
    private var accountStatus: AccountStatus? = null

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Account Profile")
        setHasBack(true)
        setPageTitle(getString(R.string.br_ama_accountprofile_title))
    }

    override fun iniViews() {
        super.iniViews()
        txtName = findViewById(R.id.txt_name)
        txtEmail = findViewById(R.id.txt_email)
        txtTrip = findViewById(R.id.txt_booking_name)
        txtTripDescription = findViewById(R.id.txt_booking_description)
        txtBookingNumber  = findViewById(R.id.txt_booking_number)
        txtGuestName = findViewById(R.id.txt_guest_name)
        txtClientId = findViewById(R.id.txt_client_id)
        txtCabinNumber = findViewById(R.id.txt_cabin)


        btnEditName =  findViewById(R.id.btn_edit_name)
        btnEditEmail = findViewById(R.id.btn_edit_email)
        btnEditCabin = findViewById(R.id.btn_edit_cabin)
        btnEditGuest = findViewById(R.id.btn_edit_guest)

        layoutEmailValue = findViewById(R.id.layout_email_value)
        layoutEditname = findViewById(R.id.layout_edit_name)
        layoutEditEmail = findViewById(R.id.layout_edit_email)
        layoutEditCabin = findViewById(R.id.layout_edit_cabin)
        layoutMoreInfo = findViewById(R.id.layout_more_info)
        layoutLoading = findViewById(R.id.layout_loading)


        etFname = findViewById(R.id.et_fname)
        etLname = findViewById(R.id.et_lname)
        etEmail = findViewById(R.id.et_email)
        etCabin = findViewById(R.id.et_cabin)



        val btnCancelName = findViewById<ViewGroup>(R.id.btn_cancel_name)
        val btnSaveName = findViewById<ViewGroup>(R.id.btn_save_name)

        val btnCancelEmail = findViewById<ViewGroup>(R.id.btn_cancel_email)
        val btnSaveEmail = findViewById<ViewGroup>(R.id.btn_save_email)

        val btnSaveCabin = findViewById<ViewGroup>(R.id.btn_save_cabin)
        val btnCancelCabin = findViewById<ViewGroup>(R.id.btn_cancel_cabin)

        val btnDeleteAccount = findViewById<BrButton>(R.id.btn_delete_account)

        btnEditName.setOnClickListener(this)
        btnEditEmail.setOnClickListener(this)
        btnEditCabin.setOnClickListener(this)
        btnEditGuest.setOnClickListener(this)
        btnSaveName.setOnClickListener(this)
        btnCancelName.setOnClickListener(this)

        btnCancelEmail.setOnClickListener(this)
        btnSaveEmail.setOnClickListener(this)


        btnCancelCabin.setOnClickListener(this)
        btnSaveCabin.setOnClickListener(this)

        btnDeleteAccount.setOnClickListener(this)

    }


    /**
     * The active trip id and the trip itself are force-unwrapped, so a missing id or an unknown
     * trip crashes the coroutine before loadData runs.
     */
    override fun setUI() {
        super.setUI()

        GlobalScope.launch {
            val id = preferences.getTripActiveId()!!
            activeTrip = BrDataManager().trip(id)!!
            runOnUiThread { loadData() }
        }
    }

    /**
     * value is for the edit panel and value2 is for the read-only row, so isShow=true shows the
     * panel and hides the row, and false reverses this.
     */
    fun showEditName(isShow : Boolean){
        val value = if (isShow) View.VISIBLE else View.GONE
        val value2= if (isShow) View.GONE else View.VISIBLE
        btnEditName.visibility = value2
        txtName.visibility = value2
        layoutEditname.visibility = value
    }

    /**
     * Unlike the name editor, this also toggles layoutEmailValue so the whole email row gives way
     * to the editor.
     */
    fun showEditEmail(isShow : Boolean){
        val value = if (isShow) View.VISIBLE else View.GONE
        val value2= if (isShow) View.GONE else View.VISIBLE

        btnEditEmail.visibility = value2
        txtEmail.visibility = value2
        layoutEmailValue.visibility = value2
        layoutEditEmail.visibility = value
    }

    private fun showEditCabin(isShow : Boolean){
        val value = if (isShow) View.VISIBLE else View.GONE
        val value2= if (isShow) View.GONE else View.VISIBLE

        btnEditCabin.visibility = value2
        txtCabinNumber.visibility = value2
        layoutEditCabin.visibility = value
    }

    /**
     * Both the name and email save buttons lead here, and all three fields are sent each time. The
     * field the user did not edit still holds the value updateUI copied in, so it goes back
     * unchanged.
     */
    private fun updateInfo( retry : Boolean = false){
        Utils.hideKeyboard(this)
        val fname = etFname.text.toString()
        val lname = etLname.text.toString()
        val email = etEmail.text.toString()
        // Compared before the request is sent, and accountProfile must already be loaded. Changing
        // a@x to b@x sets this to true, which later triggers the status reload and the
        // verification dialog.
        val isEmailChange = email != accountProfile!!.email
        showLoadingMain(true)
        Log.d(this, "AccountProfile", "Updating profile Information")
        GlobalScope.launch {
            val res = BrDataManager().updateProfile(fname, lname, email)
            if (res != null){
                // A non-null result is a pair of the error envelope and the updated profile. A
                // null result is handled below as a network failure.
                val (errorBase, profileResponse) = res

                runOnUiThread {
                    // Success needs both the success flag and a profile. A success flag paired
                    // with a null profile goes to the error branch and shows errorBase.message.
                    if(errorBase!!.isSuccess!! && profileResponse != null){
                        Log.d(this@AccountProfilePage, "AccountProfile", "Successfully profile Information")
                        accountProfile = profileResponse
                        showEditName(false)
                        showEditEmail(false)
                        updateUI()
                        showLoadingMain(false)
                        if (isEmailChange){
                            // Forces a fresh status fetch so the email row drops any verified
                            // label that applied to the old address.
                            loadStatus(true)
                            showAlert(getString(R.string.dialog_verficationsent_title), getString(R.string.br_ama_accountprofile_dialog_emailsent_message))
                        }

                    } else {
                        showAlert(getString(R.string.dialog_error_title),errorBase.message!!)
                        showLoadingMain(false)
                    }
                }
            } else {
                runOnUiThread {
                    showAlert(getString(R.string.dialog_error_title),getString(R.string.dialog_error_network_message))
                    showLoadingMain(false)
                    Log.d(this@AccountProfilePage, "AccountProfile", "No Response found")
                }
            }
        }
    }

    /**
     * Blank input stops here with a toast and no request.
     */
    private fun updateCabin(){
        val cabin = etCabin.text.toString()
        if (cabin.isEmpty()){
            Toast.makeText(this, "Please add your cabin number", Toast.LENGTH_SHORT).show()
            return
        }
        showLoadingMain(true)

        // On a null result only the overlay is hidden, so the cabin editor stays open with the
        // user's text for another try.
        GlobalScope.launch {
            val bookingInfo = BrDataManager().setCabin(activeTrip.id!!, cabin)
            if (bookingInfo != null){
                booking = bookingInfo
                runOnUiThread {
                    showEditCabin(false)
                    showLoadingMain(false)
                    updateBookingInfoUI()
                }
            } else {
                runOnUiThread {
                    showLoadingMain(false)
                }
            }
        }
    }

    /**
     * Refreshes the profile rows and refills the editors, so Cancel followed by Edit shows the
     * saved values again.
     */
    fun updateUI(){
        txtName.text = accountProfile!!.name
        txtEmail.text = accountProfile!!.email
        // With no GPS device, txtTrip is not written and keeps whatever text it had. With a device
        // named "Alpha" and a start date of "May 3", the row reads "Alpha May 3".
        if (activeTrip.gpsDevice != null){
            txtTrip.text =StringBuilder().apply {
                append(activeTrip.gpsDevice!!.name)
                append(" ")
                append(activeTrip.startDateReadable)
            }.toString()
        }


        txtTripDescription.text = activeTrip.description
        etEmail.setText(accountProfile!!.email)
        etFname.setText(accountProfile!!.fname)
        etLname.setText(accountProfile!!.lname)
    }

    /**
     * Guest rows are written only when the booking has a guest, so a booking without one leaves
     * the earlier guest text in place.
     */
    fun updateBookingInfoUI(){
        if (booking == null){
            layoutMoreInfo.visibility = View.GONE
            txtBookingNumber.text = getString(R.string.br_ama_accountprofile_notentered_label)

            return
        } else {
            layoutMoreInfo.visibility = View.VISIBLE

            txtBookingNumber.text = booking!!.id.toString()
            txtCabinNumber.text = booking!!.cabin
            etCabin.setText(booking!!.cabin)
            if (booking!!.guest != null){
                txtGuestName.text = booking!!.guest!!.name
                txtClientId.text = booking!!.guest!!.id
            }
        }
    }



    /**
     * The profile and the booking are fetched one after the other on the same coroutine, so both
     * are ready before the UI block runs.
     */
    private fun loadData(){
        layoutLoading.visibility = View.VISIBLE
        GlobalScope.launch {
            accountProfile = BrDataManager().accountProfile()
            booking = BrDataManager().bookingInfo(activeTrip.id!!)

            runOnUiThread {
                // The status fetch runs on its own coroutine and posts its result later. That
                // result then overwrites the plain email that updateUI sets just below, adding the
                // verified label when it applies.
                loadStatus()
                updateUI()
                updateBookingInfoUI()
                layoutLoading.visibility = View.GONE
            }
        }
    }

    /**
     * Passes forceLoad through to the status fetch. A null status leaves the email row as it is.
     */
    fun loadStatus( forceLoad : Boolean = false){

        GlobalScope.launch {
            accountStatus = BrDataManager().accountStatus(forceLoad)
            if (accountStatus != null){
                runOnUiThread {
                    if(accountStatus!!.isVerified){
                        Log.d(this@AccountProfilePage, "Profile", String.format(getString(R.string.br_ama_accountprofile_verified_label), accountProfile!!.email))
                    txtEmail.text = String.format(getString(R.string.br_ama_accountprofile_emailverfied), accountProfile!!.email)
                    } else {
                        txtEmail.text = accountProfile!!.email
                    }
                }
            }
        }
    }

    /**
     * The overlay is hidden as soon as setGuest answers, whatever the result. A non-null result
     * then re-syncs the booking and redraws the booking rows.
     */
    private fun updateGuest(guestId : String){
        showLoadingMain(true)
        doAsync {
            brApiHelper.setGuest(activeTrip.id!!, guestId){
                runOnUiThread {
                    showLoadingMain(false)
                }
                if(it != null){
                    BrDataManager().syncBooking(activeTrip.id!!) { booking, err ->
                        this@AccountProfilePage.booking = booking
                        runOnUiThread {
                            updateBookingInfoUI()
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 108: request code of the guest list picker
        if(requestCode == 108 && resultCode == Activity.RESULT_OK){
            // A missing guest_id extra does nothing. A RESULT_OK with no intent at all throws at
            // the force-unwrap.
            data!!.getStringExtra("guest_id")?.let {
                updateGuest(it)
            }

        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id){
            // Each edit button opens its own editor and closes the other two, so at most one
            // inline editor is visible.
            R.id.btn_edit_name -> {
                showEditName(true)
                showEditEmail(false)
                showEditCabin(false)
            }
            R.id.btn_edit_email -> {
                showEditEmail(true)
                showEditName(false)
                showEditCabin(false)
            }
            R.id.btn_edit_cabin -> {
                showEditCabin(true)
                showEditName(false)
                showEditEmail(false)
            }

            R.id.btn_save_name -> {
                updateInfo()
            }
            R.id.btn_cancel_name -> {
                showEditName(false)
            }

            R.id.btn_save_email -> {
               updateInfo()
            }


            R.id.btn_cancel_email -> {
                showEditEmail(false)

            }



            R.id.btn_edit_guest -> {
                showLoadingMain(true)
                doAsync {

                    // Loads the trip booking to get the guest list for the picker. The overlay is
                    // hidden first so it also clears on the paths below.
                    BrApiHelper(this@AccountProfilePage).getTripBooking(activeTrip.id!!) { trip ->
                        runOnUiThread {
                            showLoadingMain(false)
                        }
                        // The guest list opens only when the booking has a guest list. If guests
                        // is null, nothing opens and no message is shown.
                        if(trip?.first != null){
                            val guests = ArrayList<Guest>()
                            trip.first!!.guests?.let {
                                guests.addAll(it)
                                runOnUiThread {
                                    // 108 must match the request code checked in onActivityResult,
                                    // or the chosen guest is ignored.
                                    brNavHelper.gotoGuestList(guests, 108)

                                }
                            }
                        } else {
                            runOnUiThread {
                                // Shown with an empty title when the booking could not be fetched.
                                showAlert("", getString(R.string.dialog_error_network_message))
                                showLoadingMain(false)
                            }
                        }
                    }

                }

            }


            R.id.btn_delete_account -> {
                brNavHelper.gotoActivity(DeleteAccountPage::class.java)
            }

            R.id.btn_save_cabin -> {
               updateCabin()

            }
            R.id.btn_cancel_cabin -> {
               showEditCabin(false)
            }
        }
    }


    /**
     * Layout resource that holds every view this page looks up in iniViews.
     */
    override fun contentLayoutResource(): Int {
        return R.layout.content_account_profile
    }
}
