/*
 * Lets the user write a support message, send it as feedback and, if the diagnostic box is ticked,
 * upload the app log as a follow-up. A tap on Send first checks connectivity off the UI thread and
 * then calls send on the UI thread. send starts sendFeedback, and its callback picks one of three
 * endings: upload the log through sendLog, show a success alert, or show an error. Both success
 * endings keep the loading indicator up until a final alert, and tapping that alert closes the
 * page. iniViews must run before send, because etMessage is only assigned there.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrApiHelper
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.widgets.BrCheckbox

import org.jetbrains.anko.doAsync

class AppSupportPage : BrBaseActivity() {
    /**
     * Optional prefilled text from the intent extra "message", read in iniData and copied into the
     * editor in iniViews.
     */
    private var initialMessage: String? = null
    private lateinit var etMessage: EditText

    override fun contentLayoutResource(): Int {
        return R.layout.content_app_support
    }

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("App Support")
        setHasBack(true)
        setPageTitle(getString(R.string.contactus_title))
        setHasNotification(false)

        this.initialMessage = this.intent.getStringExtra("message")
    }

    override fun iniViews() {
        super.iniViews()

        val txtInfo:TextView = findViewById(R.id.txt_info)
        val btnSend:Button = findViewById(R.id.btn_send)
        this.etMessage = findViewById(R.id.et_message)

        txtInfo.text = Html.fromHtml(getString(R.string.appsupport_description_html))

        // Only prefills when the extra was supplied; otherwise the editor keeps its layout text.
        this.initialMessage?.let {
            this.etMessage.setText(it)
        }

        // Diagnostics default to on; the box is read both when the request starts and again in its
        // callback.
        findViewById<BrCheckbox>(R.id.chk_diagnostic).isChecked = true

        btnSend.setOnClickListener(this)
    }

    fun send() {
        val message = this.etMessage.text.toString()
        // An empty message returns silently, with no loading indicator or alert.
        if (message.isEmpty()) return

        // This may be null, but the !! below requires an active trip before feedback can be sent.
        val tripId = this.getPreferences()?.tripActiveId

        this.showLoadingMain(true)

        val helper = BrApiHelper(this@AppSupportPage)
        helper.sendFeedback(auto = false, tripId = tripId!!, message = message, type = 1, allowDiagnostic = findViewById<BrCheckbox>(R.id.chk_diagnostic).isChecked) {
            it?.let {
                // On this path the loading indicator stays visible, and sendLog hides it once the
                // log upload answers.
                if (it.success!! && findViewById<BrCheckbox>(R.id.chk_diagnostic).isChecked) {
                    if (getPreferences()?.token != null) {
                        Log.i(this@AppSupportPage, "BearerToken", "[redacted]")
                        if (getPreferences()?.token?.accessToken != null) {
                            Log.i(this@AppSupportPage, "AccessToken", "[redacted]")
                        }
                    }
                    // The syncId returned for this feedback goes to logFeedback together with the
                    // same trip id.
                    val syncId = it.syncId!!
                    this.sendLog(tripId, syncId)
                } else if (it.success!!) {
                    runOnUiThread {
                        this.showLoadingMain(false)
                        val alert = this.showAlert(" ", getString(R.string.appfeedback_dialog_success_message))
                        alert.setOnClickListener(View.OnClickListener {
                            alert?.dismiss()
                            this.finish()
                        }, null)
                    }
                } else {
                    runOnUiThread {
                        this.showLoadingMain(false)
                        this.showAlert(getString(R.string.dialog_error_title), it.message ?: getString(R.string.dialog_error_network_message))
                    }
                }
            } ?: runOnUiThread { this.showLoadingMain(false) }
        }
    }

    fun sendLog(tripId: String, syncId: String) {
        // Log.getLog(...).get() blocks, so reading the log runs in the background; the success
        // alert appears whatever logFeedback returns, and its result is only written to the debug
        // log.
        doAsync {
            val log = Log.getLog(this@AppSupportPage).get()
            val helper = BrApiHelper(this@AppSupportPage)
            helper.logFeedback(tripId = tripId, log = log, syncId = syncId) {
                runOnUiThread {
                    this@AppSupportPage.showLoadingMain(false)
                    Log.d(this@AppSupportPage, "AppSupport", it.toString())

                    val alert = this@AppSupportPage.showAlert("", getString(R.string.appfeedback_dialog_success_message))
                    alert.setOnClickListener(View.OnClickListener {
                        alert?.dismiss()
                        this@AppSupportPage.finish()
                    }, null)
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_send -> {
                doAsync {
                    // The ping check blocks on get(), hence doAsync; when it fails nothing is
                    // shown and send is not called.
                    val isConnected = isPingConnected().get()
                    runOnUiThread {
                        if (isConnected) {
                            this@AppSupportPage.send()
                        }
                    }
                }
            }
        }
    }
}
