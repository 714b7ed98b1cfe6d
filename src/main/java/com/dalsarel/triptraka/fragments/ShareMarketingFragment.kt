package com.dalsarel.triptraka.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.interfaces.OnCloseSheetListener
import com.dalsarel.triptraka.models.TripUpdate
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The no-argument form is the one the system re-creates the sheet with; the host page is then the
 * listener.
 */
class ShareMarketingFragment(val onCloseSheetListener: OnCloseSheetListener? = null) : BottomSheetDialogFragment() , View.OnClickListener{

    companion object {
        val TAG = "SHARE_MARKETING"
    }

    private lateinit var preferences : BrPreferences

    override
    /**
     * Every dismissal reaches here, so close() also runs after each button below, not only on back
     * press or outside tap. A page turned with the sheet open is re-created with the sheet, which
     * answers then.
     */
    fun onDismiss(dialog: DialogInterface) {
        if (activity?.isChangingConfigurations != true)
            (onCloseSheetListener ?: activity as OnCloseSheetListener).close()
        super.onDismiss(dialog)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mView = inflater.inflate(R.layout.sheet_share_marketing, container)

        mView.findViewById<ViewGroup>(R.id.btn_dont_ask_again).setOnClickListener(this)
        mView.findViewById<ViewGroup>(R.id.btn_not_this_time).setOnClickListener(this)
        mView.findViewById<ViewGroup>(R.id.btn_yes_always).setOnClickListener(this)
        mView.findViewById<ViewGroup>(R.id.btn_yes_this_time).setOnClickListener(this)

        // activity!! throws if the sheet is not attached to an activity.
        preferences = BrPreferences(activity!!)
        return mView
    }

    override
    fun onClick(v: View) {
        when(v.id){
            R.id.btn_dont_ask_again -> {
                // Only the enum ordinal is stored, so reordering MarketingFlag constants changes
                // what stored values mean.
                preferences.marketingFlag = TripUpdate.MarketingFlag.DONT_ASK.ordinal
                dismiss()
            }
            R.id.btn_not_this_time -> {
                preferences.marketingFlag = TripUpdate.MarketingFlag.NOT_THIS_TIME.ordinal
                dismiss()
            }
            R.id.btn_yes_always -> {
                preferences.marketingFlag = TripUpdate.MarketingFlag.YES_ALWAYS.ordinal
                dismiss()
            }
            R.id.btn_yes_this_time -> {
                preferences.marketingFlag = TripUpdate.MarketingFlag.YES_THIS_TIME.ordinal
                dismiss()
            }
        }
    }

}
