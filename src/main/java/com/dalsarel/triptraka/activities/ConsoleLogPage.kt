/*
 * Shows the app's log in a scrolling text view and lets the user share the log file, clear it, or
 * open its settings page. The base activity's hooks run iniData, iniViews and setUI to set page
 * flags and wire the buttons, and every button click goes through onClick. The log is read in the
 * background, then shown and scrolled to the end on the UI thread. settingsClicked carries state
 * from a click to the next onResume, so the log reloads after returning from settings.
 */
package com.dalsarel.triptraka.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.Log

import java.io.File

import org.jetbrains.anko.doAsync

class ConsoleLogPage : BrBaseActivity() {
    /**
     * Set when the settings page is opened and reset in onResume, so the log reloads once on
     * return but not on other resumes.
     */
    var settingsClicked: Boolean=false
    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: ScrollView
    private lateinit var txtData: TextView
    /**
     * Written on the background thread in loadData, then read on the UI thread after it.
     */
    var logText: String=""

    override fun contentLayoutResource(): Int {
        return R.layout.content_console_log
    }

    override fun setOrientation() {}

    override fun iniData() {
        super.iniData()
        hasBack=true
        pageTitle=getString(R.string.consolelog_title)
        hasButtonAction=true
        hasNotification=false
    }

    override fun iniViews() {
        super.iniViews()
        hasToolbar=false
        analyticsScreenName="Console Log"
        txtData=findViewById(R.id.txt_data)
        progressBar=findViewById(R.id.progress_data)
        scrollView=findViewById(R.id.scroll_parent)
        val btnShare=findViewById<ImageButton>(R.id.btn_share)
        val btnSettings=findViewById<ImageButton>(R.id.btn_settings)
        val btnBack=findViewById<ImageButton>(R.id.btn_back)
        btnBack.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnSettings.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()
        loadData()
        // The toolbar action button acts as the clear button, and its clicks come back to onClick.
        btnToolbarAction.text=getString(R.string.consolelog_button_clear)
        btnToolbarAction.setOnClickListener(this)
    }

    private fun loadData(){
        showLoadingMain(true)
        doAsync {
            // The get() call runs inside doAsync, so waiting for the log text does not block the
            // UI thread.
            logText=Log.getLog(this@ConsoleLogPage).get()
            // Views may only be touched on the UI thread, so showing the text is posted back to
            // it.
            runOnUiThread {
                showLoadingMain(false)
                txtData.text=logText
                // The post defers the scroll until the new text has been laid out, so the scroll
                // reaches the real bottom where the newest entries are.
                scrollView.post {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
            }
        }
    }

    private fun share(){
        // This is the same path that clearLog on the settings page deletes.
        val file=File(filesDir,MainApplication.instance!!.logFileUrl)
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        val uri=FileProvider.getUriForFile(this,application.packageName+".provider",file)
        val emailIntent=Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Console Log")
        // The receiving app needs this grant to read the content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this,"There are no email clients installed.",Toast.LENGTH_SHORT).show()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id){
            R.id.btn_back->onBackPressed()
            R.id.btn_share->share()
            R.id.btn_settings->{
                settingsClicked=true
                brNavHelper.gotoActivity(ConsoleLogSetiingsPage::class.java )
            }
            R.id.btn_toolbar_action->{
                Log.clearLog()
                // The log is reloaded right after clearing, so the view shows the emptied log.
                loadData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if(settingsClicked){
            settingsClicked=false
            loadData()
        }
    }
}
