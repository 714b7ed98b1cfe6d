/*
 * Reuses the BrWebView screen and changes only the page title, which iniData sets to the guest
 * survey string.
 */
package com.dalsarel.triptraka.activities

import android.webkit.WebView
import com.dalsarel.triptraka.R

class GuestSurveyPage : BrWebView(){
    private var wv : WebView? = null
    private var url: String? = null

    override fun iniData() {
        super.iniData()
        pageTitle = getString(R.string.br_ama_main_featurebutton_guest_survey)
    }
}
