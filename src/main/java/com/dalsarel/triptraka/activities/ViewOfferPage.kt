/*
 * Shows a downloaded offer PDF for the active trip and lets the user act on it from one button.
 * iniData looks up the offer from the "offer_id" extra and the active trip id. iniViews wires the
 * buttons, and setUI renders the PDF file named after the offer id before fetching account status
 * in the background. accountStatus is written by background coroutines and read on the UI thread.
 * When it marks the account as preview, the action button is disabled and actionOffer returns
 * early; otherwise type 2 offers go to the e-mail share flow and other offers open on the web.
 */
package com.dalsarel.triptraka.activities

import android.content.Intent
import android.net.Uri
import android.view.View

import com.dalsarel.triptraka.MainApplication
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.DataManager
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.AccountRepository
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.AccountStatus
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.Offer
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.CustomButtonWithIcon
import com.github.barteksc.pdfviewer.PDFView

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync

class ViewOfferPage : BrBaseActivity() {

    private var offerId: String? = null
    private var tripId: String? = null
    private var offer: Offer? = null
    /**
     * Stays 1 unless iniViews finds a non-null offer type; only the value 2 switches the button
     * label and the action to sharing.
     */
    private var offerType: Int = 1
    /**
     * Null until a background fetch returns; while it is null, actionOffer is not blocked.
     */
    var accountStatus: AccountStatus? = null
    private var featureButtonItem: FeatureButtonItem? = null

    private var pdfView: PDFView? = null
    private lateinit var btnCancel: CustomButtonWithIcon
    private lateinit var btnViewOffer: BrButton

    override fun contentLayoutResource(): Int = R.layout.content_view_cruise_offer

    override fun iniData() {
        super.iniData()

        this.hasBack = true
        this.setAnalyticsScreenName("View Cruise Offer")

        this.offerId = intent.getStringExtra("offer_id")
        this.tripId = preferences.tripActiveId

        // The !! calls throw if the intent has no "offer_id" extra or no trip is active.
        this.offer = BrTripRepository(this).findOffer(this.offerId!!, this.tripId!!)

        this.featureButtonItem = FeatureRepository(this)
            .getFeatureButtonData("Benefits", this.tripId!!)

        // Throws if no offer matched the id and trip, so the later offer!! uses in this class
        // assume that lookup succeeded.
        this.setPageTitle(this.offer!!.name)

    }

    override fun iniViews() {
        super.iniViews()

        this.pdfView = this.findViewById(R.id.pdfview)
        this.btnCancel = this.findViewById(R.id.btn_cancel)
        this.btnViewOffer = this.findViewById(R.id.btn_viewoffer)

        this.btnCancel.setOnClickListener(this)
        this.btnViewOffer.setOnClickListener(this)

        this.offer?.type?.let {
            this.offerType = it
            if (this.offerType == 2) {
                btnViewOffer.text = "Send to Family & Friends"
            }
        }
    }

    override fun setUI() {
        super.setUI()

        val tripDir = Utils.getDirectoryOffers(this, this.tripId!!)
        // For an offer id of "abc" this gives "abc.pdf" inside that trip's offers directory.
        val offerPdf = offer!!.id + ".pdf"

        val file = File(tripDir, offerPdf)

        this.pdfView!!
            .fromUri(Uri.fromFile(file))
            .load()

        // Runs after the PDF load call so the button can be disabled once account status arrives.
        this.loadData()

    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.btn_cancel -> {

                finish()

            }
            R.id.btn_viewoffer -> {

                actionOffer()

            }
        }
    }

    private fun actionOffer() {

        // With a non-null status, canPreview!! throws if canPreview itself is null.
        if (accountStatus != null && accountStatus!!.canPreview!!)
            return

        if (this.offer == null)
            return

        // Type 2 offers are shared by e-mail instead of being opened on the web
        if (offerType == 2) {

            checkAccountStatus()

        } else {

            // An offer without a url makes the button do nothing.
            this.offer!!.url?.let {

                doAsync {
                    // get() blocks this background thread until the ping result is ready; when
                    // offline nothing happens and no message is shown.
                    val isConnected = isPingConnected().get()
                    runOnUiThread {
                        if (isConnected) {
                            brNavHelper.gotoViewWebOffer(offer!!)
                        }
                    }
                }
            }
        }

    }

    private fun share() {

        // Without e-mail content, no mail is composed.
        if (offer!!.emailContent == null)
            return

        val accEmails = AccountRepository(this).findAllEmails()

        // Two stored accounts "a@x" and "b@y" give "a@x,b@y"; a null account e-mail throws at the
        // !!.
        val emailBcc = if (accEmails.isNotEmpty()) {
            accEmails.map { it.email!! }.joinToString(",")
        } else {
            ""
        }

        // Only the body is URI-encoded; the bcc list and subject are inserted as they are.
        val email = "mailto:?bcc=$emailBcc&subject=Special Offer from Example Cruises&body=${Uri.encode(offer!!.emailContent)}"

        val uri = Uri.parse(email)

        val sendIntent = Intent(Intent.ACTION_SENDTO)
        sendIntent.data = uri
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(Intent.createChooser(sendIntent, "Choose an email client"))
    }

    private fun sendOfferEmail() {
        this.showLoadingMain(true)
        GlobalScope.launch {
            val response = brApiHelper.sendOfferEmail(offer!!.offerId!!, tripId!!)
            runOnUiThread {
                this@ViewOfferPage.showLoadingMain(false)
                if (response?.success == true) {
                    this@ViewOfferPage.showAlert("", "Please check your inbox for offer details.")
                } else {
                    if ((response?.message?.length ?: 0) > 0)
                        this@ViewOfferPage.showAlert("", response?.message ?: "")
                }
            }
        }
    }

    /**
     * Fetches account status off the main thread, then applies it on the UI thread.
     */
    private fun loadData() {
        GlobalScope.launch {
            val manager : DataManager = BrDataManager()
            this@ViewOfferPage.accountStatus = manager.accountStatus()
            runOnUiThread {
                // Hides the loading indicator whether or not the fetch returned a status.
                this@ViewOfferPage.showLoadingMain(false)

                if (this@ViewOfferPage.accountStatus != null && this@ViewOfferPage.accountStatus!!.canPreview!!) {

                    this@ViewOfferPage.btnViewOffer.isEnabled = false

                }
            }
        }
    }

    /**
     * Fetches a fresh account status rather than reusing the value stored by loadData.
     */
    private fun checkAccountStatus() {
        this.showLoadingMain(true)

        GlobalScope.launch {
            val manager : DataManager = BrDataManager()
            this@ViewOfferPage.accountStatus = manager.accountStatus()
            runOnUiThread {
                this@ViewOfferPage.showLoadingMain(false)

                // A null status only hides the loading indicator, so the user gets no dialog and
                // no e-mail.
                this@ViewOfferPage.accountStatus?.let {
                    if (!it.isVerified) {

                        this@ViewOfferPage.showEmailNotVerified(
                                getString(R.string.dialog_validation_emailverified_offer_substitution,
                                        MainApplication.instance!!.applicationName))

                    } else {
                        this@ViewOfferPage.share()
                    }
                }
            }
        }
    }

    // This page does not force a screen orientation
    override fun setOrientation() {}

}
