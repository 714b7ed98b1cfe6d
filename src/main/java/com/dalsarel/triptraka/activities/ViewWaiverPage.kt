/*
 * Shows one waiver's HTML terms and lets the user accept it or leave the page. iniData reads the
 * waiver from the launching intent and the active trip id from preferences. loadData then fetches
 * that trip's booking on a background coroutine to find the guest id. The accept handler checks
 * connectivity and sends the trip id, waiver type and that guest id to the accept call. Both
 * background paths use runOnUiThread for every view and dialog change.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.BookingData
import com.dalsarel.triptraka.models.WaiverResponse
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.BrTextView
import com.dalsarel.triptraka.widgets.CustomButtonWithIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewWaiverPage : BrBaseActivity() {
    private var waiver: WaiverResponse? = null
    private lateinit var tripId: String
    /**
     * Stays null unless the fetched booking has a nested booking; the accept request force-unwraps
     * it.
     */
    private var clientId: String? = null
    private lateinit var booking: BookingData

    override fun iniData() {
        super.iniData()

        setHasBack(true)
        setAnalyticsScreenName("View Waiver")

        // The caller must pass the waiver under the "waiver" extra; if it is missing, the
        // force-unwrap on the next line throws.
        waiver = intent.getParcelableExtra("waiver")
        pageTitle = waiver!!.title
        // Later read as lateinit by both loadData and the accept request, so it must be set before
        // either runs.
        tripId = preferences.tripActiveId!!
    }

    override fun setUI() {
        super.setUI()
        loadData()
    }

    /**
     * Only the guest id comes from this fetch; the result is a pair whose second value, when
     * present, counts as a failure and wins over any first value.
     */
    fun loadData() {
        showLoadingMain(true)
        GlobalScope.launch {
            val response = BrDataManager().bookingData(tripId)
            runOnUiThread { showLoadingMain(false) }
            if (response.second != null) {
                runOnUiThread {
                    val tempDialog = showAlert(
                        "",
                        getString(R.string.dialog_error_network_message)
                    )
                    // Closing the error dialog also finishes the activity, since the page cannot
                    // accept without booking data.
                    tempDialog.setOnClickListener(
                        {
                            tempDialog.dismiss()
                            finish()
                        },
                        null
                    )
                }
                return@launch
            }

            // The accept button is disabled when either the booking data or its nested booking is
            // missing, so accepting needs a guest id.
            if (response.first != null) {
                booking = response.first!!
                if (booking.booking != null) {
                    clientId = booking.booking!!.guestId
                } else {
                    runOnUiThread {
                        val btnAccept = findViewById<BrButton>(R.id.btn_accept)
                        btnAccept.isEnabled = false
                    }
                }
            } else {
                runOnUiThread {
                    val btnAccept = findViewById<BrButton>(R.id.btn_accept)
                    btnAccept.isEnabled = false
                }
            }
        }
    }

    private lateinit var btnCancel: CustomButtonWithIcon
    private lateinit var btnAcceptWaiver: BrButton
    private lateinit var layoutButtons: ViewGroup
    override fun iniViews() {
        super.iniViews()

        btnCancel = findViewById<View>(R.id.btn_cancel) as CustomButtonWithIcon
        btnAcceptWaiver = findViewById<View>(R.id.btn_accept) as BrButton
        layoutButtons = findViewById<View>(R.id.layout_buttons) as ViewGroup
        btnCancel.setOnClickListener(this)
        btnAcceptWaiver.setOnClickListener(this)

        // If the waiver is already accepted, the cancel and accept buttons are hidden and the page
        // only shows the terms.
        if (waiver!!.accepted!!) {
            layoutButtons.visibility = View.GONE
        }

        val terms = findViewById<View>(R.id.txt_terms) as BrTextView
        terms.text = Html.fromHtml(waiver!!.terms)

        val text: BrTextView = findViewById<View>(R.id.txt_terms) as BrTextView
        // The scrolling movement method makes long terms scroll inside the text view.
        text.movementMethod = ScrollingMovementMethod()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_accept -> {
                GlobalScope.launch {
                    // The ping runs on the IO dispatcher because it blocks on get() until it has a
                    // result; its own error dialog is turned off, so this handler shows its own
                    // message.
                    val isConnected = withContext(Dispatchers.IO) {
                        isPingConnected(isShowInternetError = false).get()
                    }
                    if (!isConnected) {
                        runOnUiThread {
                            showAlert(
                                "",
                                getString(R.string.dialog_desc_tryagain_later)
                            )
                        }
                        return@launch
                    }

                    runOnUiThread { showLoadingMain(true) }
                    val response =
                        brApiHelper.waiverAccept(tripId, waiver!!.type!!, clientId!!)
                    runOnUiThread {
                        showLoadingMain(false)
                        if (response != null) {
                            // On success the page closes; otherwise the server's message is shown,
                            // or a generic retry text when that message is null.
                            if (response.success!!) {
                                finish()
                            } else {
                                showAlert(
                                    "",
                                    response.message
                                        ?: getString(R.string.dialog_desc_tryagain_later)
                                )
                            }
                        } else {
                            // A null response shows a network error and keeps the page open.
                            showAlert(
                                "",
                                getString(R.string.dialog_error_network_message)
                            )
                        }
                    }
                }
            }
            // Cancel closes the page without sending anything.
            R.id.btn_cancel -> finish()
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_view_waiver
    }

    /**
     * Left empty, so this page changes nothing about the screen orientation.
     */
    public override fun setOrientation() {

    }
}
