/*
 * Lets the user pick one guest from the list in the "guests" extra and returns that guest's id as
 * "guest_id" with RESULT_OK. A tap is routed by isMatch: an explicit false first opens a question
 * dialog, and its confirm button resumes the same path a match takes. When dobRequired is true,
 * the user must then pick a date equal to the guest's stored dateOfBirth before the result is set.
 * setUI must run before any tap, because it creates the date picker that proceedRegister shows.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.models.Guest
import com.dalsarel.triptraka.widgets.CustomDialog
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

class SelectGuestPage : BrBaseRecyclerActivity(), DatePickerDialog.OnDateSetListener {
    private var guestSelected: Guest? = null
    private var customDialog: CustomDialog? = null
    private var bookingId: String? = null
    private var lastName:String? = null
    private var birthday:String? = null
    private lateinit var datePicker: DatePickerDialog
    override fun iniData() {
        super.iniData()
        hasBack = true
        setAnalyticsScreenName("Select Guest")
        pageTitle = getString(R.string.br_ama_selectguest_title)
        // The cast to a non-null list throws if the "guests" extra is absent, so callers must
        // supply it.
        val guest:ArrayList<Guest> = intent.getParcelableArrayListExtra<Guest>("guests")as ArrayList<Guest>
        arrayList.addAll(guest)
        // Notifications are enabled only once the stored account creation step equals the DONE
        // step.
        hasNotification = preferences.getAccountCreatedIndex() == AccountCreatedPage.STEP.DONE.ordinal
    }

    override fun setUI() {
        super.setUI()
        adapter.notifyDataSetChanged()
        val calendar = Calendar.getInstance()
        val cYear = calendar.get(Calendar.YEAR)
        val cMonth = calendar.get(Calendar.MONTH)
        val cDay = calendar.get(Calendar.DAY_OF_MONTH)
        // The picker opens on today's date and reports the chosen date to onDateSet, with this
        // activity as its listener.
        datePicker = DatePickerDialog(this, R.style.DialogTheme, this, cYear,cMonth,cDay)
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_select_guest
    }

    fun proceedRegister(){
        // The stored birthday is cached for onDateSet, which compares the picked date against it;
        // when it is null or empty, picking a date does nothing.
        if(guestSelected!!.dobRequired == true){
            birthday = guestSelected!!.dateOfBirth;
            datePicker.datePicker.touchables[0].performClick();
            datePicker.setMessage("Please select the birthdate of the person you have selected.")
            datePicker.show()
        }else{
            if(guestSelected != null){
                val resultIntent = intent
                // The launching intent itself is reused to carry the result back.
                resultIntent.putExtra("guest_id", guestSelected!!.id!!)
                setResult(Activity.RESULT_OK, resultIntent)
                onBackPressed()
            }
        }
    }
    fun nameMismatch(){
        // A missing message or title falls back to an empty string in the dialog.
        val message:String = if(guestSelected!!.message?.message != null){
            guestSelected!!.message?.message!!
        }else{
            ""
        }
        val title:String = if(guestSelected!!.message?.title != null){
            guestSelected!!.message?.title!!
        }else{
            ""
        }
        customDialog = showAlertQuestion(title, message, "")
        customDialog!!.show()
        customDialog!!.setConfirmationText(getString(R.string.button_continue))
        customDialog!!.setCancelText(getString(R.string.button_tryagain))
        // The activity handles both dialog buttons in onClick below.
        customDialog!!.setOnClickListener(this,this)
    }

    override fun onItemClickListener(view: View, position: Int) {
        guestSelected = (arrayList[position] as Guest)
        // A null isMatch is treated like a match, so only an explicit false shows the mismatch
        // dialog.
        if(guestSelected!!.isMatch != null){
            if(guestSelected!!.isMatch == true){
                proceedRegister()
            }else{
                nameMismatch()

            }
        }else{
            proceedRegister()
        }

    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.btn_cancel ->{
                customDialog!!.dismiss()
            }
            // Continue accepts the mismatch and moves on, which may still open the birthdate
            // check.
            R.id.btn_confirm ->{
                customDialog!!.dismiss()
                proceedRegister()
            }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if(!birthday.isNullOrEmpty()){
            val df: DateFormat = SimpleDateFormat("yyyy-MM-dd")
            val cal = Calendar.getInstance()
            cal.time = df.parse(birthday!!)
            val currentd:Int = cal.get(Calendar.DAY_OF_MONTH);
            val currentm:Int = cal.get(Calendar.MONTH);
            val currenty:Int = cal.get(Calendar.YEAR);
            // DatePicker and Calendar both count months from zero, so they compare directly; for
            // example, a stored "1990-03-15" parses to month 2 and day 15, and it matches a pick
            // of 15 March 1990.
            if(currentd == dayOfMonth &&  month == currentm && currenty == year){
                if(guestSelected != null){
                    val resultIntent = intent
                    resultIntent.putExtra("guest_id", guestSelected!!.id!!)
                    setResult(Activity.RESULT_OK, resultIntent)
                    onBackPressed()
                }
            }else{
                // The picker has already closed, so to retry, the user taps the guest again, which
                // reopens it through proceedRegister.
                showAlert("","The birthdate does not match. Please try again.")
            }
        }
    }

}
