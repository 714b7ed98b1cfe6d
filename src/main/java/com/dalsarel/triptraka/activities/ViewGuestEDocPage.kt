/*
 * Displays a guest e-document PDF for the active trip and offers share-by-email and printing.
 * iniData resolves the document from the edoc_id extra and the active trip id, and uses its title
 * as the page title when it is found. iniViews wires the buttons and logs a view event in the
 * background. setUI opens <edocId>.pdf from the trip's guest e-doc directory and records its path
 * in filePath. Printing reads filePath, so it relies on setUI having run, and onResume clears the
 * loading indicator that printing raises.
 */
package com.dalsarel.triptraka.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.content.FileProvider
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.adapters.PdfDocumentAdapter
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.models.GuestDoc
import com.dalsarel.triptraka.widgets.BrTextView
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ViewGuestEDocPage : BrBaseActivity() {
    private var pdfView: PDFView? = null
    private var guestEDocId: String? = null
    private var tripId: String? = null
    /**
     * Set only in setUI and read only by actionPrint.
     */
    private var filePath: String? = null
    private var guestDoc: GuestDoc? = null

    override fun contentLayoutResource(): Int {
        return R.layout.content_view_guest_doc
    }

    override fun setOrientation() {

    }

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setHasToolbar(false)
        setHasButtonAction(true)
        setAnalyticsScreenName("View Document")

        this.guestEDocId = this.intent.getStringExtra("edoc_id")
        this.tripId = this.preferences.tripActiveId
        val tripRepository = BrTripRepository(this)
        // findEDoc may return null; pageTitle is then left unassigned here, and share later does
        // nothing.
        this.guestDoc = tripRepository.findEDoc(guestEDocId!!, tripId!!)
        if (this.guestDoc != null) {
            this.pageTitle = this.guestDoc!!.title
        }
    }

    override fun iniViews() {
        super.iniViews()
        pdfView = findViewById(R.id.pdfview)
        findViewById<ImageButton>(R.id.btn_share).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_print).setOnClickListener(this)
        findViewById<BrTextView>(R.id.txt_title).text = pageTitle
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(this)

        // Log the view event for the active trip off the main thread
        GlobalScope.launch {
            // The trip is fetched off the main thread and the event is logged on the UI thread; a
            // missing active trip id throws inside the coroutine rather than on the UI thread.
            val activeTripId = preferences.tripActiveId!!
            val tripRepository = BrTripRepository(this@ViewGuestEDocPage)
            val trip = tripRepository.find(activeTripId).get()
            this@ViewGuestEDocPage.runOnUiThread {
                trip!!.logCustomEvent("guest_doc_view")
            }
        }
    }

    override fun setUI() {
        super.setUI()

        val directory = Utils.getDirectoryGuestEDoc(this, tripId!!)
        val file = File(directory, "${guestEDocId}.pdf")
        filePath = file.path
        Log.d("PATH", file.absolutePath)
        pdfView!!
            .fromUri(Uri.fromFile(file))
            .load()
    }

    private fun share() {
        // The check is on the loaded document rather than the id, because the subject line comes
        // from guestDoc's title; the read-grant flag lets the chosen mail app open the content URI
        // built from the <packageName>.provider authority.
        if (guestDoc != null) {
            val dir = Utils.getDirectoryGuestEDoc(this, tripId!!)
            val file = File(dir, "${guestEDocId}.pdf")
            val uri: Uri = FileProvider.getUriForFile(this, "${application.packageName}.provider", file)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_SUBJECT, guestDoc!!.title)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun actionPrint() {
        // The spinner shown here is turned off in onResume, which runs when this activity comes
        // back to the foreground after the system print UI; the print job requests portrait media
        // of unknown size.
        showLoadingMain(true)
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val printAdapter = PdfDocumentAdapter(this, filePath!!)
        val attribute = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT).build()
        printManager.print("PrintPdf", printAdapter, attribute)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_share -> share()
            R.id.btn_print -> actionPrint()
            R.id.btn_back -> onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        showLoadingMain(false)
    }
}
