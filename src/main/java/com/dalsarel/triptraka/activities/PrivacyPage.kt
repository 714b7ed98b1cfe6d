/*
 * Shows the privacy policy from the feature content that FeatureRepository provides, rendered as
 * HTML in a TextView. setUI calls loadData, which stores the policy text and then calls updateUI
 * to display it. Both methods are open, so a subclass can change where the text comes from or how
 * it is shown.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.widget.ProgressBar
import android.widget.TextView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.repository.FeatureRepository

open class PrivacyPage : BrBaseActivity() {
    private var txtData: TextView? = null
    private var progressBar: ProgressBar? = null
    private var privacyPolicy: String? = null
    private var privacyPolicyURL: String? = null

     override fun iniData() {
         super.iniData()
         setAnalyticsScreenName("Privacy Policy")
         setHasBack(true)
         pageTitle = getString(R.string.privacypolicy_title)
     }

     override fun iniViews() {
         super.iniViews()
         txtData = findViewById<TextView>(R.id.txt_data)
         progressBar = findViewById<ProgressBar>(R.id.progress_data)

     }

     override fun setUI() {
         super.setUI()
         loadData()
     }

     override fun contentLayoutResource(): Int  = R.layout.content_privacy


    open fun loadData() {
        val featureRepository = FeatureRepository(this)
        val featureContent = featureRepository.featureContent

        // When no feature content is available, updateUI is not called and the text view stays
        // unchanged.
        featureContent?.let {
            privacyPolicy = it.privacyPolicy
            updateUI()
        }
    }

    open fun updateUI() {
        // Relies on iniViews having bound txtData; fromHtml turns the policy's tags into styled
        // text.
        txtData!!.text = Html.fromHtml(privacyPolicy)
    }
}
