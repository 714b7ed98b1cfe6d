/*
 * Shows an about screen whose HTML text is fetched in a background coroutine, stored through
 * FeatureRepository, edited to insert the app version, and then rendered on the UI thread. setUI
 * starts the load. updateUI hides the spinner, reveals the third-party section and shows the text.
 * A tap on the third-party label opens the licenses screen.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.DataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AboutPage : BrBaseActivity() {

    private var txtData: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Written by the background coroutine and read by updateUI only after runOnUiThread hands
     * control back to the main thread.
     */
    private var aboutContent: String? = null

    lateinit var txtThirdParty: TextView
    lateinit var txtThirdPartyData: TextView

    var isThirdPartyShow = false
    var versionName: String = "6.20.591"
    var licenses = ""

    override fun contentLayoutResource(): Int = R.layout.content_about

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("About")
        setHasBack(true)
        pageTitle = getString(R.string.about_title)
    }

    override fun iniViews() {
        super.iniViews()
        txtData = findViewById<View>(R.id.txt_data) as TextView?
        txtThirdParty = findViewById<View>(R.id.txt_thirdparty) as TextView
        txtThirdPartyData = findViewById<View>(R.id.txt_thirdparty_data) as TextView
        progressBar = findViewById(R.id.progress_data)

        // Taps are routed to this activity's onClick, which filters them by view id.
        txtThirdParty.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()

        loadData()
    }


    private fun loadData() {
        // The spinner stays visible until updateUI runs; if the response is null, it is never
        // hidden and no text is shown.
        progressBar!!.visibility = View.VISIBLE
        // With no dispatcher given, GlobalScope.launch runs on Dispatchers.Default, so the network
        // call stays off the main thread and views must not be touched inside this block.
        GlobalScope.launch {
            val dataManager: DataManager = BrDataManager()
            val response = dataManager.featureContent()
            if (response != null) {
                val _featureRepository = FeatureRepository(this@AboutPage)
                _featureRepository.storeFeatureContent(response)
                aboutContent = response.aboutContent

                Log.d(this@AboutPage, "ABOUT", aboutContent)

                // Rebrand the server text when built as the holiday flavor
                if ("amacruiser" == "holidayVacations") {
                    aboutContent = aboutContent!!.replace("Thanks for using VoyageApp.", "Thanks for using the Holiday Traveler App.")
                    aboutContent = aboutContent!!.replace("<p>The new way to keep your family and friends updated during your cruise.</p>", "")
                    aboutContent = aboutContent!!.replace("<p>For any issues please contact VoyageApp at <a href=\"mailto:info@voyageapp.example\">info@voyageapp.example</a></p>", "")
                    aboutContent = aboutContent!!.replace("VoyageApp", "")
                    aboutContent = aboutContent!!.replace("App Version:", "<b>App Version:</b> $versionName")
                    aboutContent = aboutContent!!.replace("API Version:", "<b>Api Version:</b>")
                } else {
                    // Every occurrence of Version is replaced. For example, "Version 2.1" becomes
                    // "<b>App Version</b> 6.20.591<br><br><b>API Version</b> 2.1", so the server's
                    // own number ends up labelled as the API version.
                    aboutContent = aboutContent!!.replace("Version", "<b>App Version</b> $versionName<br><br><b>API Version</b>")
                }

                // View updates must happen on the main thread, hence this hand-off.
                runOnUiThread { updateUI() }
            }
        }
    }


    private fun updateUI() {
        progressBar!!.visibility = View.GONE
        // The third-party section is only revealed once content has loaded.
        val layoutThirdParty = findViewById<View>(R.id.layout_thirdparty) as LinearLayout
        layoutThirdParty.visibility = View.VISIBLE

        // Html.fromHtml turns the edited markup into styled text, so the inserted bold tags and
        // line breaks take effect.
        txtData!!.text = Html.fromHtml(aboutContent)
    }


    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id
        // Only the third-party label is handled here; every click has already been passed to the
        // base class above.
        if (id == R.id.txt_thirdparty) {
            brNavHelper.gotoActivity(BrLicensesWebView::class.java)
        }
    }
}
