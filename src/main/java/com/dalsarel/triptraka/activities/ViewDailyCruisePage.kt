/*
 * Shows a stored daily cruise PDF for the active trip and lets the user share it by email. iniData
 * reads the cruise id from the launching intent and the trip id from preferences, then looks up
 * the cruise to build the page title. iniViews wires the buttons and logs a view event on a
 * background coroutine. setUI opens <dailyCruiseId>.pdf from the trip's daily cruise directory,
 * and share rebuilds that same path, so both depend on the ids set in iniData.
 */
package com.dalsarel.triptraka.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.content.FileProvider
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.Utils
import com.dalsarel.triptraka.helpers.repository.BrTripRepository
import com.dalsarel.triptraka.widgets.BrTextView
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ViewDailyCruisePage : BrBaseActivity() {
    private var pdfView: PDFView? = null
    private var dailyCruiseId: String? = null
    private var tripId: String? = null

    override fun contentLayoutResource(): Int {
        return R.layout.content_view_daily_cruise
    }

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setHasToolbar(false)
        setAnalyticsScreenName("View Daily Cruiser")

        // The next lines assert both ids are non-null, so the activity must be started with a
        // daily_cruise_id extra while a trip is active; a null result from findDailyCruise also
        // throws at the title line.
        this.dailyCruiseId = this.intent.getStringExtra("daily_cruise_id")
        this.tripId = this.preferences.tripActiveId
        val tripRepository = BrTripRepository(this)
        val dailyCruise = tripRepository.findDailyCruise(dailyCruiseId!!, tripId!!)
        this.pageTitle = getString(R.string.br_ama_viewdailycruiser_title).format("${dailyCruise!!.readableDate}")
    }

    override fun iniViews() {
        super.iniViews()

        findViewById<ImageButton>(R.id.btn_share).setOnClickListener(this)
        pdfView = findViewById(R.id.pdfview)
        findViewById<BrTextView>(R.id.txt_title).text = pageTitle
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(this)

        // Log the view event for the active trip off the main thread
        GlobalScope.launch {
            // The trip lookup runs on the coroutine's background thread, while logCustomEvent is
            // posted back to the UI thread through runOnUiThread; a missing active trip id throws
            // inside the coroutine.
            val activeTripId = preferences.tripActiveId!!
            val tripRepository = BrTripRepository(this@ViewDailyCruisePage)
            val trip = tripRepository.find(activeTripId).get()
            this@ViewDailyCruisePage.runOnUiThread {
                trip!!.logCustomEvent("daily_cruiser_view")
            }
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_share -> share()
            R.id.btn_back -> onBackPressed()
        }
    }

    override fun setOrientation() {

    }

    override fun setUI() {
        super.setUI()

        val directory = Utils.getDirectoryDailyCruise(this, tripId!!)
        val file = File(directory, "${dailyCruiseId}.pdf")
        // The handler below routes links inside the PDF. A link carrying a URI is opened by
        // whatever app handles ACTION_VIEW. Otherwise an internal link jumps to its destination
        // page index, and a link with neither does nothing.
        pdfView!!
            .fromUri(Uri.fromFile(file))
            .enableAnnotationRendering(true)
            .enableAntialiasing(true)
            .linkHandler { link ->
                val linkUri = link.link.uri
                if (linkUri != null) {
                    val uri = Uri.parse(linkUri)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } else {
                    link.link.destPageIdx?.let { pdfView!!.jumpTo(it) }
                }
            }
            .load()
    }

    private fun share() {
        if (dailyCruiseId != null) {
            val dir = Utils.getDirectoryDailyCruise(this, tripId!!)
            val file = File(dir, "${dailyCruiseId}.pdf")
            // The authority must match a FileProvider declared as <packageName>.provider in the
            // manifest, or getUriForFile throws; the content URI lets the receiving app read the
            // private file once the read-grant flag is added.
            val uri: Uri = FileProvider.getUriForFile(this, "${application.packageName}.provider", file)
            val intent = Intent(Intent.ACTION_SEND)
            // message/rfc822 narrows the chooser to apps that accept email messages; if no app can
            // take the intent, the catch below shows a toast instead.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_SUBJECT, pageTitle)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
