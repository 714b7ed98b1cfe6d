/*
 * Asks the user to turn on automatic postcards, with the app name filled into the description.
 * Enable checks connectivity in the background, then shows loading and calls
 * BrDataManager.updateSettings(true) in a coroutine. When that call ends, the page hides loading
 * and leaves through back navigation. "Not now" just closes the page.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync

class AutomaticPostcardPage : BrBaseActivity() {
    override fun contentLayoutResource(): Int {
        return R.layout.content_send_auto_postcard
    }

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Automatic Postcard Popup")
        setPageTitle(getString(R.string.automaticpostcard_title))
    }

    override fun iniViews() {
        super.iniViews()

        val btnActive: Button = findViewById(R.id.btn_enable_auto_postcard)
        val btnNotNow: Button = findViewById(R.id.btn_not_now)
        val txtDescription: TextView = findViewById(R.id.txt_description)

        btnActive.setOnClickListener(this)
        btnNotNow.setOnClickListener(this)

        val description = getString(R.string.connectfamily_dialog_automaticpostcard_substitution)
        // The description string holds a format placeholder that is filled with
        // mainApplication.applicationName.
        txtDescription.text = String.format(description, this.mainApplication.applicationName)
    }

    override fun onClick(v: View) {
        // The base activity's click handling runs before the button cases below.
        super.onClick(v)

        when (v.id) {
            R.id.btn_enable_auto_postcard -> {
                doAsync {
                    val isConnected = isPingConnected().get()
                    // When offline, nothing happens: no loading indicator and no message.
                    if (isConnected) {
                        runOnUiThread {
                            this@AutomaticPostcardPage.showLoadingMain(true)
                            // GlobalScope is not tied to this activity, so the settings update
                            // keeps running even if the page is closed first.
                            GlobalScope.launch {
                                val manager = BrDataManager()
                                manager.updateSettings(true)

                                runOnUiThread {
                                    this@AutomaticPostcardPage.showLoadingMain(false)
                                    this@AutomaticPostcardPage.onBackPressed()
                                }
                            }
                        }
                    }
                }
            }

            R.id.btn_not_now -> {
                // Closes without changing any settings.
                this.finish()
            }
        }

    }
}
