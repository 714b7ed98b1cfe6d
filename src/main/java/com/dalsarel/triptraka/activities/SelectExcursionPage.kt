/*
 * A web-view page that only sets its title to the select-excursion string, with everything else
 * coming from BrWebView.
 */
package com.dalsarel.triptraka.activities

import android.webkit.WebView
import com.dalsarel.triptraka.R

class SelectExcursionPage : BrWebView() {

    private var url: String? = null
    private var wv: WebView? = null

    override fun iniData() {
        super.iniData()
        setPageTitle(getString(R.string.br_ama_main_featurebutton_select_excursion))
    }
}
