/*
 * Static contact page for other inquiries that sets the back button and title, then fills txt_info
 * from an HTML string resource rendered as styled text by Html.fromHtml.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity

class AllOtherInquiriesPage : BrBaseActivity() {

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("All Other Inquiry")
        setHasBack(true)
        setPageTitle(getString(R.string.contactus_title))
    }

    override fun iniViews() {
        super.iniViews()
        findViewById<TextView>(R.id.txt_info).text = Html.fromHtml(getString(R.string.br_ama_otherinquiries_description_html))
    }

    override fun contentLayoutResource()= R.layout.content_other_inquiries

}
