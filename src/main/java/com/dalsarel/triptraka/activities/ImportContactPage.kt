/*
 * Lets the user pick email addresses from the device contacts and return them to the calling
 * screen. Contacts are read once in setUI into a master list (contactEmails) and the adapter's
 * displayed list (arrayList). Typing in the search box rebuilds arrayList from the master list.
 * Checkbox clicks and the toolbar Select All / Deselect action change each item's checked flag and
 * the selectedContacts list, and updateUI sets the toolbar label by comparing selection and
 * displayed counts. The import button returns the selection as the activity result.
 */
package com.dalsarel.triptraka.activities

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseRecyclerActivity
import com.dalsarel.triptraka.helpers.Log
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.models.ContactEmail

import java.util.ArrayList
import java.util.Locale

class ImportContactPage : BrBaseRecyclerActivity() {

    /**
     * Every importable address found in the device contacts; filterText rebuilds the displayed
     * arrayList from this master list.
     */
    private var contactEmails = arrayListOf<ContactEmail>()
    /**
     * Entries the user has checked; kept across filtering, so its size is compared with the
     * currently displayed count to pick the toolbar label.
     */
    private var selectedContacts = arrayListOf<ContactEmail>()
    /**
     * Addresses the caller already holds; getContactList leaves these out of the list.
     */
    private var addedEMailRecipients : ArrayList<String>? = null

    private var etSearch : EditText? = null

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Import Contact")

        setHasBack(true)
        setHasButtonAction(true)
        setPageTitle(getString(R.string.importcontact_title))
        setHasNotification(false)

        selectedContacts = arrayListOf()
        contactEmails = arrayListOf()
        addedEMailRecipients = arrayListOf()
        // The incoming "emails" extra is a list of address strings; onClick uses the same key to
        // send the chosen ContactEmail objects back.
        val recipeints = intent.getStringArrayListExtra("emails")
        addedEMailRecipients = recipeints

    }

    override fun iniViews() {
        super.iniViews()

        recyclerView = findViewById(R.id.recycler_view)

        etSearch = findViewById(R.id.et_search)
        etSearch!!.addTextChangedListener(textWatcher)

        // Returning false lets the editor's default action handling continue after the filter runs
        // and the keyboard is hidden.
        etSearch!!.setOnEditorActionListener { v, actionId, event ->
            filterText(v.text.toString())
            Utils.hideKeyboard(this)
            false
        }

        val btnImportContact  = findViewById<Button>(R.id.btn_import_contacts)

        btnImportContact.setOnClickListener(this)

    }

    override fun setUI() {
        super.setUI()

        btnToolbarAction!!.setOnClickListener(this)

        // Contacts are loaded before updateUI so the toolbar label compares the selection with the
        // loaded count rather than with an empty list.
        getContactList()
        updateUI()
    }

    private fun loadData(){

        showProgress(true)

    }

    private val textWatcher = object: TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            filterText(s.toString())
        }

    }

    /**
     * Matches a case-insensitive substring of the contact name only, using the default locale; for
     * example "ann" keeps "Joanne", but a contact whose address alone contains "ann" is dropped.
     * An empty query restores the whole master list.
     */
    private fun filterText(value : String){

        arrayList.clear()

        if(value.isEmpty()){
            arrayList.addAll(contactEmails)
            adapter.notifyDataSetChanged()

            return
        }

        contactEmails.forEach {
            val name = it.name
            if(name.lowercase(Locale.getDefault()).contains(value.lowercase(Locale.getDefault()))){
                arrayList.add(it)
            }
        }

        adapter.notifyDataSetChanged()
    }

    private fun getContactList() {
        val cr: ContentResolver = contentResolver
        val cur: Cursor? = cr.query(
            ContactsContract.Contacts.CONTENT_URI,
            null, null, null, null
        )

        // A null cursor counts as zero rows, so the loop is skipped and only the adapter refresh
        // runs.
        if ((if (cur != null) cur.getCount() else 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                val id =
                    cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                val name =
                    cur.getString(
                        cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME
                        )
                    )

                run {
                    // Looks up every email row whose CONTACT_ID equals this contact's _ID, so a
                    // contact with two addresses yields two entries sharing one name, and a
                    // contact with none yields nothing.
                    val pCur: Cursor? = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        arrayOf(id), null
                    )
                    while (pCur!!.moveToNext()) {
                        val phoneNo: String =
                            pCur.getString(
                                pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA1
                                )
                            )

                        // An address the caller already has is not offered again; a new one goes
                        // into both the master list and the displayed list.
                        if(!isEmailExists(phoneNo)) {
                            val item = ContactEmail(name, phoneNo)
                            contactEmails.add(item)
                            arrayList.add(item)
                        }
                    }

                    pCur!!.close()
                }
            }
        }

        cur?.close()

        adapter.notifyDataSetChanged()
    }

    private fun isEmailExists(email: String) : Boolean{
        return addedEMailRecipients!!.contains(email)
    }

    /**
     * Because the selection is emptied first, its size is zero here, so every displayed entry is
     * checked and selected whenever the list is not empty; entries hidden by the filter are not
     * touched.
     */
    private fun addAll(){
        selectedContacts.clear()

        if(selectedContacts.size != arrayList.size)
            arrayList.forEach {
                val item = it as ContactEmail
                item.checked = true
                selectedContacts.add(item)
            }

        updateUI()
        adapter.notifyDataSetChanged()
    }

    /**
     * Clears only when every displayed entry is selected; for example, with 3 shown and 2 selected
     * nothing changes apart from the label refresh.
     */
    private fun deselect(){
        if(selectedContacts.size == arrayList.size){
            selectedContacts.clear()
            arrayList.forEach {
                val item = it as ContactEmail
                item.checked = false
            }
        }

        updateUI()
        adapter.notifyDataSetChanged()
    }

    /**
     * Equal sizes mean all shown entries are selected: 3 shown and 3 selected gives "Deselect",
     * while 3 and 1 gives "Select All". An empty list with no selection also counts as equal.
     */
    private fun updateUI(){
        if(selectedContacts.size == arrayList.size){
            btnToolbarAction!!.text = "Deselect"
        }else{
            btnToolbarAction!!.text = "Select All"
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when(v.id){
            // The result is set on the intent that started this page, and the page closes through
            // onBackPressed so the same exit animation plays.
            R.id.btn_import_contacts ->{

                if(selectedContacts.size == 0){
                    showAlert("No Contact Selected", "Please select atleast one contact")
                    return
                }

                intent.putExtra("emails", selectedContacts)
                setResult(RESULT_OK, intent)
                onBackPressed()

            }

            R.id.btn_toolbar_action ->{
                Log.i(this, LOG_TAG, "Add All Contacts")

                if(arrayList.size != selectedContacts.size)
                    addAll()
                else
                    deselect()
            }
        }

    }

    /**
     * position indexes the displayed, possibly filtered, arrayList; the checkbox's new state
     * decides whether the item joins or leaves the selection.
     */
    override fun onItemClickListener(view: View, position: Int) {

        when(view.id){
            R.id.chk_email ->{

                val checkbox = view as CheckBox
                val item = arrayList[position] as ContactEmail

                if(checkbox.isChecked){
                    item.checked = true
                    selectedContacts.add(item)
                }else{
                    item.checked = false
                    selectedContacts.remove(item)
                }

                updateUI()

            }
        }

    }

    // Logs the contacts stored on the SIM card
    private fun allSIMContact(){
        try {
            val uriSim = Uri.parse("content://icc/adn")
            val phone = contentResolver.query(uriSim, null, null, null, null)
            if (phone != null) {
                Log.i(this, "PhoneContact", "total: " + phone.count)
                while (phone.moveToNext()) {
                    var name =
                        phone.getString(phone.getColumnIndex("name"))
                    var phoneNumber =
                        phone.getString(phone.getColumnIndex("number"))
                    var email =
                        phone.getString(phone.getColumnIndex("email"))

                    // Strips every non-digit, so "+1 (555) 010" becomes "1555010".
                    phoneNumber = phoneNumber.replace("\\D".toRegex(), "")

                    phoneNumber = phoneNumber.replace("&".toRegex(), "")

                    name = name.replace("|", "")

                    Log.i(this, "PhoneContact", "name: $name phone: $phoneNumber email: $email")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_import_contact
    }

    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(R.anim.zoom_in, R.anim.slide_down)
    }
}
