/*
 * Lets the user switch logging and sync options, set a background timeout, and delete the log
 * file. Each switch is filled from preferences and writes its own flag back on every click. The
 * timeout field is saved on each text change through this activity's TextWatcher. Clearing asks
 * for confirmation in a dialog first, and the file is deleted only from the dialog's listener.
 */
package com.dalsarel.triptraka.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager

import java.io.File

class ConsoleLogSetiingsPage : BrBaseActivity(),TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // An empty field is skipped because toLong on an empty string throws, so clearing the
        // field keeps the last saved value; typing "30" stores 30L.
        if (!s.toString().isEmpty()) {
            preferences.backgroundTimeout = s.toString().toLong()
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_console_settings
    }

    override fun iniData() {
        super.iniData()
        hasBack=true
        analyticsScreenName="Console Log Settings"
        pageTitle="Settings"
        hasNotification=false
    }

    override fun iniViews() {
        super.iniViews()
        val txtClear=findViewById<View>(R.id.txt_clear) as TextView
        txtClear.setOnClickListener(this)
      // The switches are filled before their listeners are attached, and they use click listeners
      // rather than checked-change listeners, so this setup never writes back to preferences.
      findViewById<Switch>(R.id.switch_debug).isChecked = preferences.debugLog
      findViewById<Switch>(R.id.switch_device).isChecked = preferences.deviceLog
      findViewById<Switch>(R.id.switch_fasttrip).isChecked = preferences.fastTripSync
      findViewById<Switch>(R.id.switch_network).isChecked = preferences.networkLog
      findViewById<Switch>(R.id.switch_sql).isChecked = preferences.sqlLog
      findViewById<Switch>(R.id.switch_chunk).isChecked = preferences.chunkEnable
      findViewById<EditText>(R.id.et_bgtimeout).setText(preferences.backgroundTimeout.toString())
      findViewById<Switch>(R.id.switch_debug).setOnClickListener{
        // By the time a click listener runs, isChecked already holds the toggled state.
        preferences.debugLog = findViewById<Switch>(R.id.switch_debug).isChecked
      }
      findViewById<Switch>(R.id.switch_device).setOnClickListener{
        preferences.deviceLog = findViewById<Switch>(R.id.switch_device).isChecked
      }
      findViewById<Switch>(R.id.switch_fasttrip).setOnClickListener{
        preferences.fastTripSync = findViewById<Switch>(R.id.switch_fasttrip).isChecked
          // This runs after fastTripSync is written, so anything the call reads from preferences
          // already sees the new value.
          BrDataManager().startScheduleTripService(this)
      }
      findViewById<Switch>(R.id.switch_network).setOnClickListener{
        preferences.networkLog = findViewById<Switch>(R.id.switch_network).isChecked
      }
      findViewById<Switch>(R.id.switch_sql).setOnClickListener{
        preferences.sqlLog = findViewById<Switch>(R.id.switch_sql).isChecked
      }
      findViewById<Switch>(R.id.switch_chunk).setOnClickListener{
        preferences.chunkEnable = findViewById<Switch>(R.id.switch_chunk).isChecked
      }
      // The watcher is added after setText, so filling the field does not trigger a save.
      findViewById<EditText>(R.id.et_bgtimeout).addTextChangedListener(this)

    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id){
            R.id.txt_clear->clearLog()
            else->{}
        }
    }

    fun clearLog(){
        val dialog=showAlertQuestion(
                getString(R.string.consolelog_button_clear),
                getString(R.string.consolelog_dialog_clearlog_message),
                "")
        // The listener passed first does the deletion, and null is passed for the second one.
        dialog.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            // This path matches the one that ConsoleLogPage shares and reloads from on resume.
            val file=File(filesDir, MainApplication.instance!!.logFileUrl)
            if(file.exists()){
                file.delete()
            }
        }, null)
    }
}
