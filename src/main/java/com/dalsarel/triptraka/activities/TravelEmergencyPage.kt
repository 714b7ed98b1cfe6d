/*
 * Shows fixed travel-emergency contact text, rendered from an HTML string resource, with back
 * navigation enabled.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity

class TravelEmergencyPage : BrBaseActivity() {
    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Travel Emergency");

        setHasBack(true)
        setPageTitle(getString(R.string.contactus_title))
    }

    override fun iniViews() {
        super.iniViews()

        val txtDescription = findViewById<TextView>(R.id.txt_info)
        txtDescription.text = Html.fromHtml(getString(R.string.br_ama_travelemergencies_description_html))
        // This makes links inside the rendered HTML respond to taps.
        txtDescription.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_travel_emergency
    }
}
