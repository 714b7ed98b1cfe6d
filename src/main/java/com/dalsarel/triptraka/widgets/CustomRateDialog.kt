package com.dalsarel.triptraka.widgets

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.R

/**
 * Asks the user to rate the app in the store. "Rate now" marks the rating prompt as shown for good
 * and opens the app's store page; "Later" only closes, so the prompt may come back on a later trip.
 */
class CustomRateDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_custom_rate_dialog)
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(View.OnClickListener {
            val preferences = BrPreferences(context)
            val ratingPreference = preferences.getRatingPreference()
            if (ratingPreference != null) {
                ratingPreference.isRatingDialogShown = true
                preferences.ratingPreference = ratingPreference
            }
            dismiss()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No store app on the device: nothing to open.
            }
        })
    }
}
