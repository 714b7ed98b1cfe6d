/*
 * Shows the user's email recipients and an automatic-postcard setting, and lets the user add,
 * import and delete recipients. iniData creates the adapter around arrayList, iniViews wires every
 * clickable view to onClick, and setUI starts two BrDataManager calls on GlobalScope: one for the
 * recipient list and one for the account status. Each background call hands its result back
 * through runOnUiThread before it touches views or the shared list. Typed addresses and addresses
 * returned by the contact-import page both go through addEmail. Leaving with back reports through
 * the activity result whether poiEnabled is set.
 */
package com.dalsarel.triptraka.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.BrRecyclerAdapter
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.interfaces.RecyclerItemClickListener
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.ContactEmail
import com.dalsarel.triptraka.models.EmailRecipient
import com.dalsarel.triptraka.widgets.CustomButtonLoading
import com.dalsarel.triptraka.widgets.CustomDialog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

class AddEmailRecipientPage : BrBaseActivity(), RecyclerItemClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Starts as the locally stored status from AccountRepository and is replaced by the network
     * result in setUI or re-read after a settings change; its poiEnabled drives the checkbox and
     * the back-press result.
     */
    private var accountStatus: AccountStatus? = null
    private var adapterBr: BrRecyclerAdapter? = null
    /**
     * The same list instance is given to the adapter, so items added or removed here show once a
     * notify call runs; the casts in addEmail and getDeletedEmailPosition expect every element to
     * be an EmailRecipient.
     */
    private var arrayList: ArrayList<Any>? = null
    private lateinit var btnAddRecipient: CustomButtonLoading
    private lateinit var btnScroll: ImageView
    private var chkAutoPostcard: CheckBox? = null
    private var customDialog: CustomDialog? = null
    private var etEmail: EditText? = null
    /**
     * Written by the scroll listener and read by the img_scroll click to choose which way to jump.
     */
    var isScrollReachBottom = false
    private lateinit var parentScroll: NestedScrollView
    private var recyclerView: RecyclerView? = null
    /**
     * Serves both as the request code for the import page's result and as the request code for the
     * contacts permission.
     */
    private val REQUEST_CONTACT = 101

    override fun contentLayoutResource(): Int {
        return R.layout.content_add_email_recipient
    }

    override fun iniData() {
        super.iniData()
        setAnalyticsScreenName("Add Email Recipients")
        setHasBack(true)
        setPageTitle(getString(R.string.addrecipient_title))
        adapterBr = BrRecyclerAdapter(this)
        arrayList = arrayListOf()
        adapterBr!!.arrayList = arrayList!!
        adapterBr!!.recyclerItemClickListener = this
        accountStatus = AccountRepository(this).getAccountStatus()
        // The stored setup step is compared with the ordinal of AccountCreatedPage.STEP.DONE, so
        // notifications show only once setup has reached that step.
        var accountCreatedIndex = preferences.accountCreatedIndex;

        setHasNotification(accountCreatedIndex == AccountCreatedPage.STEP.DONE.ordinal)

    }

    override fun iniViews() {
        super.iniViews()

        etEmail = findViewById(R.id.et_email)
        var btnInfo: ViewGroup = findViewById(R.id.btn_info)
        var btnImportContacts: Button = findViewById(R.id.btn_import_contacts)
        btnScroll = findViewById(R.id.img_scroll)
        btnAddRecipient = findViewById(R.id.btn_add_recipient)
        btnAddRecipient.setButton(true, getString(R.string.connectfamily_button_addrecipient))
        recyclerView = findViewById(R.id.recycler_view)
        parentScroll = findViewById(R.id.scroll_parent)
        chkAutoPostcard = findViewById(R.id.checkbox)

        // Every view here uses this activity as its listener, and onClick tells them apart by view
        // id.
        chkAutoPostcard!!.setOnClickListener(this)
        btnAddRecipient.setOnClickListener(this)
        btnImportContacts.setOnClickListener(this)
        btnInfo.setOnClickListener(this)
        btnScroll.setOnClickListener(this)

        // Switch the scroll button between "to top" and "to bottom" depending on the scroll position
        parentScroll.viewTreeObserver
            .addOnScrollChangedListener {
                val view = parentScroll.getChildAt(0)
                // Gives the distance left below the visible area; e.g. a child bottom of 2000, a
                // height of 800 and a scrollY of 1200 give 0, so the bottom is reached; a scrollY
                // of 500 gives 700, which is not the bottom.
                val diff: Int = view.bottom - (parentScroll.height + parentScroll.scrollY)
                if (diff <= 0) {
                    isScrollReachBottom = true
                    btnScroll.setImageResource(R.drawable.ic_scroll_top)
                } else {
                    btnScroll.setImageResource(R.drawable.ic_scroll_down)
                    isScrollReachBottom = false
                }
            }
    }

    override fun setUI() {
        super.setUI()
        // The fetch runs in the background, so the adapter set below is in place before its result
        // is posted back.
        loadData()
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = adapterBr
        // Shows the cached setting at once, so the checkbox has a value before the network reply
        // arrives.
        accountStatus?.let {
            chkAutoPostcard!!.isChecked = it.poiEnabled!!
        }

        showLoadingMain(true)
        // Refreshes the status from the network; on a null reply the cached value stays and only
        // the loader is hidden.
        GlobalScope.launch {
            val brDataManager = BrDataManager()
            val account = brDataManager.accountStatus()
            if (account != null) {
                accountStatus = account

                runOnUiThread {
                    showLoadingMain(false)
                    chkAutoPostcard!!.isChecked = accountStatus!!.poiEnabled!!
                }
            } else {
                runOnUiThread {
                    showLoadingMain(false)
                }
            }

        }



    }

    private fun loadData() {
        GlobalScope.launch {
            val brDataManager = BrDataManager()
            val data = brDataManager.emailRecipients()

            runOnUiThread {
                // An empty reply leaves the list unchanged, but the adapter is still notified and
                // the scroll button re-checked.
                if (data.isNotEmpty()) {
                    arrayList!!.addAll(data)
                }
                adapterBr!!.notifyDataSetChanged()
                updateUI()
            }
        }
    }

    /**
     * The scroll button shows only when the scroll content is taller than the parent layout; e.g.
     * content of 1500 in a layout of 1200 makes it visible, and 1000 hides it.
     */
    fun updateUI() {
        Log.d(
            "SCROLLSIZE",
            "${parentScroll.getChildAt(0).height}, ${findViewById<RelativeLayout>(R.id.layout_parent).height}"
        )
        if (parentScroll.getChildAt(0).height > findViewById<RelativeLayout>(R.id.layout_parent).height) {
            btnScroll.visibility = View.VISIBLE
        } else {
            btnScroll.visibility = View.GONE
        }

    }


    fun addEmail(email: String) {
        Utils.hideKeyboard(this)
        val ifExists = arrayList!!.any { (it as EmailRecipient).email!!.lowercase() == email.lowercase() }
        if (ifExists) {
            val errorMessage = getString(R.string.dialog_validation_error_message_emailexists)
            showAlert("", errorMessage)
            return
        }
        showLoadingMain(true)
        GlobalScope.launch {
            val brDataManager = BrDataManager()
            val result = brDataManager.addEmailRecipient(email)
            runOnUiThread {
                showLoadingMain(false)
                // A null result only hides the loader; the typed text stays in the field and no
                // message is shown here.
                result?.let {
                    addedEmailSuccess(it)
                }
            }
        }
    }

    /**
     * The click is handled after the checkbox has already toggled, so its current state is the new
     * value to send; if the update returns null the toggle is reversed so the box matches the last
     * saved value.
     */
    private fun changeAutomatic() {
        showLoadingMain(true)
        GlobalScope.launch {
            val brDataManager = BrDataManager()
            val isPOIEnabled = chkAutoPostcard!!.isChecked
            val result = brDataManager.updateSettings(isPOIEnabled)

            if (result == null) {
                runOnUiThread {
                    chkAutoPostcard!!.isChecked = !chkAutoPostcard!!.isChecked
                    showLoadingMain(false)
                }
            } else {
                // On success the status is re-read from the repository instead of being built from
                // the reply.
                val accountRepository = AccountRepository(this@AddEmailRecipientPage)
                accountStatus = accountRepository.getAccountStatus()
                runOnUiThread {
                    showLoadingMain(false)
                }
            }
        }
    }


    private fun deleteEmail(position: Int) {
        // Only EmailRecipient entries are deleted; the position is captured now and reused after
        // the server replies.
        if (arrayList!![position] is EmailRecipient) {
            showLoadingMain(true)

            val email = arrayList!![position] as EmailRecipient
            GlobalScope.launch {
                val brDataManager = BrDataManager()
                val result = brDataManager.deleteEmailRecipient(email.id!!)
                result?.let {
                    runOnUiThread {
                        showLoadingMain(false)
                        deletedSuccess(position)
                        updateUI()
                    }
                } ?: run {
                    runOnUiThread {
                        showLoadingMain(false)
                    }
                }
            }

        }
    }

    /**
     * Removes a single row so the adapter can animate just that item instead of redrawing the
     * list.
     */
    fun deletedSuccess(position: Int) {
        arrayList!!.removeAt(position)
        adapterBr!!.notifyItemRemoved(position)
    }

    /**
     * Clears the input, appends the new recipient at the end and re-checks whether the scroll
     * button is needed.
     */
    fun addedEmailSuccess(emailRecipient: EmailRecipient) {
        btnAddRecipient.showLoading(false)
        etEmail!!.setText("")
        arrayList!!.add(emailRecipient)
        adapterBr!!.notifyDataSetChanged()
        updateUI()
    }


    private fun hasContactPermission(): Boolean {
        return EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)
    }

    private fun gotoImportPage() {
        // Collects the addresses of the current recipients to hand to the import page along with
        // REQUEST_CONTACT.
        val existingEmails = arrayListOf<String>()
        for (email in arrayList!!) {
            if (email is EmailRecipient) {
                existingEmails.add(email.email!!)
            }
        }
        brNavHelper.gotoImportContact(REQUEST_CONTACT, existingEmails)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    // Reads the "emails" extra as a list of ContactEmail; each address then gets
                    // its own duplicate check and its own server call through addEmail.
                    val emails = it.getParcelableArrayListExtra<ContactEmail>("emails")
                    emails!!.forEach { contactEmail ->
                        addEmail(contactEmail.email!!)
                    }

                }
            }
        }
    }

    /**
     * Returns the index of the first recipient whose id appears anywhere in path, e.g. the id
     * "abc" matches "/recipients/abc", or -1 when no id matches.
     */
    private fun getDeletedEmailPosition(path: String): Int {
        for (i in 0 until arrayList!!.size) {
            val email = arrayList!![i] as EmailRecipient
            if (path.contains(email.id!!)) {
                return i
            }
        }
        return -1
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_add_recipient -> {

                val email = etEmail!!.text.toString()
                // Trimming every character up to a space removes whitespace and control
                // characters, so blank input is ignored without any message.
                if (email.trim { it <= ' ' }.isEmpty()) {
                    return
                }

                addEmail(email.trim { it <= ' ' })
            }
            R.id.btn_confirm -> {
                customDialog!!.dismiss()
            }
            R.id.btn_import_contacts -> {
                // Without the permission, EasyPermissions asks for it and the outcome comes back
                // through onPermissionsGranted or onPermissionsDenied.
                if (hasContactPermission()) {
                    gotoImportPage()
                } else {
                    EasyPermissions.requestPermissions(
                        this,
                        getString(R.string.permission_desc_contacts),
                        REQUEST_CONTACT,
                        Manifest.permission.READ_CONTACTS
                    )
                }
            }
            R.id.btn_info -> {
                val title = getString(R.string.connectfamily_dialog_automaticpostcard_title)
                val description =
                    getString(
                        R.string.connectfamily_dialog_automaticpostcard_substitution,
                        MainApplication.instance!!.applicationName
                    )
                showAlert(title, description)
            }
            R.id.checkbox -> {
                changeAutomatic()
            }
            R.id.img_scroll -> {
                // Jumps to the end the user is not already at, using the flag kept by the scroll
                // listener.
                if (!isScrollReachBottom) {
                    parentScroll.fullScroll(View.FOCUS_DOWN);
                } else {
                    parentScroll.fullScroll(View.FOCUS_UP);
                }
            }
        }
    }

    override fun onItemClickListener(view: View, position: Int) {
        when (view.id) {
            R.id.btn_delete -> {
                deleteEmail(position)
            }
        }
    }



    /**
     * Reports RESULT_OK when automatic postcards are on and RESULT_CANCELED when off; with no
     * account status loaded, no result is set here.
     */
    override fun onBackPressed() {
        accountStatus?.let {
            if (it.poiEnabled!!) {
                setResult(Activity.RESULT_OK, intent)
            } else {
                setResult(Activity.RESULT_CANCELED, intent)
            }
        }
        super.onBackPressed()
    }



    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the grant results to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Once the contacts permission is granted, the import page opens as if the button had been
        // tapped again.
        if (requestCode == REQUEST_CONTACT) {
            gotoImportPage()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

        // A denial for the contacts request only shows an alert, and the import page is not
        // opened.
        if (requestCode == REQUEST_CONTACT) {
            val errorMessage = getString(R.string.connectfamily_dialog_error_contacts_message)
            showAlert(
                "PERMISSION DENIED",
                errorMessage
            )
        }

    }


}
