/*
 * Shows the contact sheet layout and sends taps on its rows to onClick, which maps each row's view
 * id to one page class.
 */
package com.dalsarel.triptraka.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.activities.AllOtherInquiriesPage
import com.dalsarel.triptraka.activities.AppSupportPage
import com.dalsarel.triptraka.activities.TravelEmergencyPage
import com.dalsarel.triptraka.helpers.NavHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet with three contact choices. Each choice opens its page through navHelper and then
 * closes the sheet. Re-created by the system without arguments, it navigates from its own page.
 */
class ContactUsFragment(navHelper: NavHelper? = null) : BottomSheetDialogFragment(), View.OnClickListener {
    /**
     * Built on first use, so when no helper was passed it needs the fragment attached to an
     * activity, while a passed helper is used as is.
     */
    val navHelper by lazy { navHelper ?: NavHelper(requireActivity()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The container is passed as the inflate root, and each row looked up below must exist in
        // this layout or setting its listener fails.
        val v = inflater.inflate(R.layout.sheet_contact, container)

        val btnAppSupport = v.findViewById<ViewGroup>(R.id.btn_app_support)
        val btnTravelEmergencies = v.findViewById<ViewGroup>(R.id.btn_travel_emergencies)
        val btnOtherInquiries = v.findViewById<ViewGroup>(R.id.btn_other_inquiries)

        btnAppSupport.setOnClickListener(this)
        btnTravelEmergencies.setOnClickListener(this)
        btnOtherInquiries.setOnClickListener(this)

        return v
    }

    override fun onClick(v: View) {
        // Ids other than the three rows are ignored and leave the sheet open, and each matching
        // row navigates first and then dismisses.
        when (v.id) {
            R.id.btn_app_support -> {
                navHelper.gotoActivity(AppSupportPage::class.java)
                dismiss()
            }
            R.id.btn_travel_emergencies -> {
                navHelper.gotoActivity(TravelEmergencyPage::class.java)
                dismiss()
            }
            R.id.btn_other_inquiries -> {
                navHelper.gotoActivity(AllOtherInquiriesPage::class.java)
                dismiss()
            }
        }
    }
}
