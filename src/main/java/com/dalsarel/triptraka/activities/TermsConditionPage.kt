/*
 * Shows the account terms as HTML and records whether the user agrees. loadData first shows the
 * copy stored by FeatureRepository, if there is one, so text can appear before any network reply.
 * It then starts a coroutine that asks a BrDataManager for fresh feature content and replaces the
 * text on the main thread when a result arrives. Agreeing calls ApiHelper.readTerms(true) and
 * closes the page from its callback, while disagreeing logs the user out. loadData needs txtData
 * and progressBar, so iniViews must bind them before setUI runs.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.ApiHelper
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.DataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.widgets.CustomButtonWithIcon
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TermsConditionPage : BrBaseActivity() {
    private lateinit var txtData: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Terms HTML. It stays null until the stored or fetched content provides it, and updateUI
     * renders whatever it holds at that moment.
     */
    private var content: String? = null
    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Terms Condition")
        setPageTitle(getString(R.string.termsconditions_title))
        hasNotification = false
    }

    override fun iniViews() {
        super.iniViews()

        txtData = this.findViewById(R.id.txt_data)
        progressBar = this.findViewById(R.id.progress_data)

        findViewById<Button>(R.id.btn_agree).setOnClickListener(this)
        findViewById<CustomButtonWithIcon>(R.id.btn_disagree).setOnClickListener(this)

    }

    override fun setUI() {
        super.setUI()
        loadData()
    }

    private fun loadData() {
        val repo = FeatureRepository(this)
        val data = repo.getFeatureContent()
        if (data != null) {
            content = data.accountTermsContent
            updateUI()
        }

        // With no dispatcher given, this runs off the main thread. For that reason the view update
        // below is wrapped in runOnUiThread. A null fetch result leaves the stored copy on screen.
        GlobalScope.launch {
            val dataManager: DataManager = BrDataManager()
            val fetchedContent = dataManager.featureContent()
            if (fetchedContent != null) {
                runOnUiThread{
                    content = fetchedContent.accountTermsContent
                    updateUI()
                }
            }
        }
    }

    /**
     * This may run twice: once for the stored copy and once for the fetched one. The second call
     * replaces the text, and hiding an already hidden spinner does nothing.
     */
    private fun updateUI(){
        progressBar.visibility = View.GONE;
        txtData.text = Html.fromHtml(content)
    }

    private fun agree(){
        showLoadingMain(true)
        GlobalScope.launch {
            val apiHelper = ApiHelper(this@TermsConditionPage)
            // The loading overlay is cleared and the page finished only inside this callback,
            // after the agreement has been sent.
            apiHelper.readTerms(true) {
                runOnUiThread {
                    showLoadingMain(false)
                    finish()
                }
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_agree -> {
                Log.i(this, LOG_TAG, "Terms Agree\n")
                agree()
            }
            R.id.btn_disagree -> {
                Log.i(this, LOG_TAG, "Terms disagree closing page\n")
                // Declining the terms ends the session rather than only closing this page.
                brNavHelper.logout(this)
            }
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_account_terms
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.overridePendingTransition(R.anim.zoom_in, R.anim.slide_down);
    }
}
