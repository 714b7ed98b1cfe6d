/*
 * Lets the user tick email recipients and returns the chosen ids when the screen is left.
 * Preselected ids arrive as a comma-separated "email_ids" extra and are kept in
 * selectedEmailRecipients; each loaded recipient's isChecked flag is set from that list, and every
 * toggle updates both. onResume reloads the recipients each time, so ones added through the add
 * screen appear on return. onBackPressed packs the selection into the result, both for the select
 * button and for system back.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.models.TripUpdate
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelectRecipientPage : BrBaseRecyclerActivity() {

    /**
     * Holds recipient ids, not recipient objects; updateUI compares its size with the list size.
     */
    private val selectedEmailRecipients = ArrayList<String>()
    private var emailIds:String? = null
    private var tripUpdateId: Int = 0
    private var tripUpdate: TripUpdate? = null
    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setAnalyticsScreenName("Select Recipient")
        pageTitle = getString(R.string.selectrecipients_title)
        hasButtonAction = true
        setHasNotification(false)
        emailIds = intent.getStringExtra("email_ids")
        if (!emailIds.isNullOrEmpty()) {
            // Empty pieces are skipped, so "3,,5," yields "3" and "5".
            val ids: List<String> = emailIds!!.split(",")
            for (id in ids){
                if (id.isNotEmpty()){
                    selectedEmailRecipients.add(id)
                }
            }
        }
        Log.d(this, "TESTEMAIL"," Email ids: ${emailIds}")

    }

    override fun iniViews() {
        super.iniViews()
        recyclerView = findViewById(R.id.recycler_view)
        val selectBtn = findViewById<Button>(R.id.btn_select_recipients)
        val addBtn = findViewById<Button>(R.id.btn_add_connectiom)
        // Both buttons route to onClick below.
        selectBtn.setOnClickListener(this)
        addBtn.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()
    }



    private fun loadData() {
        // The list is cleared before the fetch and again on the UI thread, so each resume replaces
        // the rows rather than appending to them.
        arrayList.clear()
        adapter.notifyDataSetChanged()
        GlobalScope.launch{
            val emails = BrDataManager().emailRecipients()
            this@SelectRecipientPage.runOnUiThread{
            arrayList.clear()
            for(recipient in emails) {
                // Selections survive reloads because the checks come from the id list, not from
                // the old row objects.
                val isChecked = selectedEmailRecipients.contains(recipient.id)
                recipient.isCheckEnable = true
                recipient.isDeleteEnabled = false
                recipient.isChecked = isChecked
                arrayList.add(recipient)
            }
                updateUI()
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun updateUI(){
        // The toolbar label doubles as state: onClick reads it to decide whether to select all or
        // clear all.
        if(selectedEmailRecipients.size == arrayList.size){
            findViewById<Button>(R.id.btn_toolbar_action).text = "Deselect"
        }else{
            findViewById<Button>(R.id.btn_toolbar_action).text = "Select All"
        }
    }

    private fun selectAllOrNone(isAll:Boolean){
        if(isAll){
            btnToolbarAction.text = "Deselect"
            // The list is cleared first so ids already selected are not added a second time.
            selectedEmailRecipients.clear()
            for (recipientObj in arrayList){
                val recipient = recipientObj as EmailRecipient
                recipient.isChecked = true
                selectedEmailRecipients.add(recipient.id!!)
            }
        }else{
            btnToolbarAction.text = "Select All"
            selectedEmailRecipients.clear()
            for (recipientObj in arrayList){
                val recipient = recipientObj as EmailRecipient
                recipient.isChecked = false
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when(view.id){
            R.id.btn_add_connectiom -> {
                // 109 is the request code passed to the add-recipient navigation; the new entry
                // appears through the reload in onResume.
                getBrNavHelper().gotoAddEmailRecipient(109)
            }
            R.id.btn_select_recipients ->{
                if (selectedEmailRecipients.isEmpty()) {
                    // Leaving is blocked until at least one id is selected; onBackPressed then
                    // sets the result.
                    showAlert("Please select at least 1 email recipient.", "")
                } else
                    onBackPressed()
            }
            R.id.btn_toolbar_action -> {
                val btn = view as Button
                // This compares against the exact label text set in updateUI and selectAllOrNone,
                // so those strings must stay identical.
                if(btn.text == "Select All"){
                    selectAllOrNone(true)
                }else{
                    selectAllOrNone(false)
                }
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        when(view.id){
            // The checkbox has already toggled itself, so its new state decides whether the id is
            // added or removed.
            R.id.chk_email->{
                val recipient = arrayList[position] as EmailRecipient
                val check = view as CheckBox
                if(check.isChecked){
                    selectedEmailRecipients.add(recipient.id!!);
                    recipient.isChecked = true;
                }else{
                    selectedEmailRecipients.remove(recipient.id);
                    recipient.isChecked = false;
                }
                adapter.notifyDataSetChanged()
                updateUI()
            }
            R.id.layout_parent_email ->{
                val recipient = arrayList[position] as EmailRecipient
                // A tap on the row itself toggles based on the id list, since there is no checkbox
                // state to read.
                if (selectedEmailRecipients.contains(recipient.id!!)) {
                    recipient.isChecked = false;
                    selectedEmailRecipients.remove(recipient.id!!)
                } else {
                    recipient.isChecked = true;
                    selectedEmailRecipients.add(recipient.id!!)
                }
                adapter.notifyDataSetChanged()
                updateUI()
            }
        }
    }


    override fun onBackPressed() {
        // Each id is followed by a comma and the last comma is dropped, so ["4","7"] gives "4,7"
        // and an empty selection gives "".
        var ids:String? = ""
        for(id in selectedEmailRecipients){
            ids += "${id},"
        }
        ids = ids?.dropLast(1)
        val resultIntent = intent
        // Both the id list and the joined string are returned on the launching intent.
        resultIntent.putExtra("emails", selectedEmailRecipients)
        resultIntent.putExtra("email_ids", ids!!)
        setResult(Activity.RESULT_OK, resultIntent)
        super.onBackPressed()
        overridePendingTransition(R.anim.zoom_in, R.anim.slide_down)
    }

    override fun onResume() {
        super.onResume()
        // This reload also runs on first start, since onResume follows creation.
        loadData()
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_select_recipient
    }
}
