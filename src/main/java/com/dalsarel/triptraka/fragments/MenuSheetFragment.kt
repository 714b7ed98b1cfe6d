/*
 * Bottom sheet for the main menu. Most rows pass their taps to the host activity, which must
 * implement View.OnClickListener and tell the rows apart by view id. The health survey row is
 * handled here and opens the first survey set through setMenuSurvey. The console row starts hidden
 * and is shown only after a background account check.
 */
package com.dalsarel.triptraka.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.BrNavHelper
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MenuSheetFragment : BottomSheetDialogFragment() {

    private lateinit var onClickListener: View.OnClickListener
    private lateinit var mainContext: Context
    /**
     * Null until setMenuSurvey is called, and read both when the view is built and on each survey
     * tap.
     */
    private var surveys: List<FeatureButtonItem>? = null
    private lateinit var btnConsole: ViewGroup


    /**
     * Keeps the context for the account lookup in updateConsoleLogUI.
     */
    override fun onAttach(context: Context) {
        mainContext = context
        super.onAttach(context)
        // A host that does not implement the listener fails at attach time with a message naming
        // the activity.
        try {
            onClickListener = activity as android.view.View.OnClickListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString() + " must implement OnClickListener "
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.sheet_menu, container)

        val btnRefreshCruise = v.findViewById<ViewGroup>(R.id.btn_refresh_cruise)
        val btnPrivacy = v.findViewById<ViewGroup>(R.id.btn_privacy)
        val btnAbout = v.findViewById<ViewGroup>(R.id.btn_about)
        val btnContact = v.findViewById<ViewGroup>(R.id.btn_contact)
        val btnHealthSurvey = v.findViewById<ViewGroup>(R.id.btn_health_survey)
        val btnLogout = v.findViewById<ViewGroup>(R.id.btn_logout)
        this.btnConsole = v.findViewById(R.id.btn_console)
        val btnAddCruise = v.findViewById<ViewGroup>(R.id.btn_add_cruise)
        val btnAccountProfile = v.findViewById<ViewGroup>(R.id.btn_account_profile)
        val btnFaqs = v.findViewById<ViewGroup>(R.id.btn_faqs)

        // These rows hand their taps straight to the host activity, and the sheet neither
        // dismisses nor handles them itself.
        btnRefreshCruise.setOnClickListener(onClickListener)
        btnPrivacy.setOnClickListener(onClickListener)
        btnAbout.setOnClickListener(onClickListener)
        btnContact.setOnClickListener(onClickListener)
        btnLogout.setOnClickListener(onClickListener)
        btnConsole.setOnClickListener(onClickListener)
        btnAddCruise.setOnClickListener(onClickListener)
        btnAccountProfile.setOnClickListener(onClickListener)
        btnFaqs.setOnClickListener(onClickListener)
        btnHealthSurvey.setOnClickListener {
            // Only the first survey is used, and its surveyId and tripId must be non-null, while
            // an empty or unset list makes the tap do nothing.
            if(surveys != null && surveys?.isNotEmpty()!!) {
                dismiss()
                BrNavHelper(requireActivity()).gotoGuestSurvey(surveys!![0].surveyId!!, surveys!![0].tripId!!)
            }
        }

        // Visibility follows the list as it is when the view is created, so setMenuSurvey has to
        // run before that for the row to appear.
        if(surveys?.isNotEmpty() == true){
            btnHealthSurvey.visibility = View.VISIBLE
        }
        else{
            btnHealthSurvey.visibility = View.GONE
        }



        // Hidden first so the row appears only once the asynchronous check finds debug rights.
        btnConsole.visibility = View.GONE
        updateConsoleLogUI()

        return v;
    }

    fun setMenuSurvey(list: List<FeatureButtonItem>){
        this.surveys = list
    }

    companion object {

        fun newInstance() = MenuSheetFragment()
    }

    // Shows the console button only for accounts that are allowed to debug.
    @DelicateCoroutinesApi
    private fun updateConsoleLogUI(){
        // The lookup runs on a background coroutine that is not tied to this fragment. The view
        // change is posted to the UI thread and skipped if the fragment has no activity by then.
        GlobalScope.launch {
            val authRepo = AccountRepository(mainContext)
            val account =  authRepo.getAccountStatus()

            // A missing account, or a canDebug that is null or false, leaves the console hidden.
            account?.let {
                val canDebug = account.canDebug
                if (canDebug != null && canDebug) {
                    activity?.runOnUiThread {
                        if (canDebug) {
                            btnConsole.visibility = View.VISIBLE
                        }
                        else{
                            btnConsole.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}
