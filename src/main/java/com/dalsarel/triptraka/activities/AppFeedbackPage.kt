/*
 * Lets the user send free-text app feedback for the active trip. A send tap first checks
 * connectivity off the main thread, then calls send on the UI thread. send records the rating
 * dialog as shown, checks the message and posts it through BrApiHelper inside doAsync. The
 * callback either shows a success alert that closes the page or hides the loading indicator.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.Utils
import org.jetbrains.anko.doAsync

class AppFeedbackPage : BrBaseActivity(),View.OnClickListener {


    //- UI References
    private lateinit var etMessage: EditText
    private lateinit var chkContactMe: CheckBox

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("App Feedback")
        setHasBack(true)
        setPageTitle(getString(R.string.main_menu_contact_us))
    }

    override fun iniViews() {
        super.iniViews()
        val txtInfo = findViewById<TextView>(R.id.txt_info)
        val btnSend = findViewById<Button>(R.id.btn_send)
        chkContactMe = findViewById<CheckBox>(R.id.chk_contact_me)
        etMessage = findViewById<EditText>(R.id.et_message)
        btnSend.setOnClickListener(this)
    }

    override fun contentLayoutResource()= R.layout.content_app_feedback


    fun send() {
        val pref = BrPreferences(this)
        val ratingPref = pref.ratingPreference!!
        // Saved before the empty-message check, so the rating dialog counts as shown even when
        // nothing is sent; ratingPreference!! throws if none is stored.
        ratingPref.isRatingDialogShown = true
        pref.ratingPreference = ratingPref
        Utils.hideKeyboard(this)
        val message = etMessage.text.toString()
        // An empty message returns silently, with no loading indicator or error.
        if (message.isEmpty()) return
        val id = pref.tripActiveId
        showLoadingMain(true)
        // Ticking "contact me" sends type 1; otherwise type 3 is sent.
        val feedbackType:Int =if (chkContactMe.isChecked) 1 else 3
        doAsync {
            BrApiHelper(this@AppFeedbackPage)
                .sendFeedback(false, id!!,message, feedbackType,false, { result ->
                if (result != null) {
                    runOnUiThread{
                       // The loading indicator stays on here; the alert's button dismisses it and
                       // finishes the activity.
                       val alert = showAlert(getString(R.string.appfeedback_dialog_success_message),"")
                       alert.setOnClickListener(View.OnClickListener {
                           alert.dismiss()
                           finish()
                       }, null)
                    }
                } else {
                    // On a null result the page stays open with the message intact, so send can be
                    // tapped again.
                    runOnUiThread { showLoadingMain(false) }
                }
            })
        }
    }
    override fun onClick(v: View) {
        if(v.id==R.id.btn_send){
            //Check connectivity
            doAsync {
                // get() blocks the doAsync thread until the ping ends; when offline, nothing is
                // shown.
                val isConnected=isPingConnected().get()
                runOnUiThread{
                if(isConnected){
                    send()
                }
                }
            }

        }
    }

}
