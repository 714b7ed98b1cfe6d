/*
 * Reuses the BrWebView screen and sets its title to the privacy policy title.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R

class PrivacyPolicyWebPage: BrWebView() {
     override fun iniData() {
         super.iniData()
         pageTitle = getString(R.string.privacypolicy_title)
     }
}
