/*
 * Displays a cruise information PDF stored for the active trip and lets the user share it. iniData
 * reads the record id from the intent and the active trip id; setUI and share both combine them
 * into the same directory and recordId.pdf file. Links inside the PDF either jump to a page in the
 * document or open externally. The page also logs a view event for the trip once the trip is
 * loaded in the background.
 */
package com.dalsarel.triptraka.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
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
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

class ViewCruiseInfoPage : BrBaseActivity() {

    private var pdfView: PDFView? = null
    private var recordId: String? = null
    private var tripId: String? = null

    override fun iniData() {
        super.iniData()
        hasBack = true
        setHasToolbar(false)
        analyticsScreenName = "View Cruise Information"
        // Both recordId and tripId are dereferenced with !! below, so the intent must carry
        // cruiseinfo_id and an active trip must be set.
        recordId = intent.getStringExtra("cruiseinfo_id")
        tripId = preferences.tripActiveId

        val cruiseInfo = BrTripRepository(this).findCruiseInfo(recordId!!, tripId!!)
        // The title is left as it was when no matching record exists.
        if (cruiseInfo != null)
            pageTitle = cruiseInfo.title
    }

    override fun iniViews() {
        super.iniViews()

        val btnShare = findViewById<ImageButton>(R.id.btn_share)
        btnShare.setOnClickListener(this)
        pdfView = findViewById<PDFView>(R.id.pdfview)

        pdfView = findViewById<PDFView>(R.id.pdfview)
        findViewById<BrTextView>(R.id.txt_title).text = pageTitle
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(this)

        // The trip is read off the UI thread, and the analytics event is logged back on it.
        GlobalScope.launch {
            val trip = BrTripRepository(this@ViewCruiseInfoPage).find(preferences.tripActiveId!!).get()

            runOnUiThread {
                trip!!.logCustomEvent("cruise_information_view")
            }

        }

    }

    override fun setUI() {
        super.setUI()
        val dir = Utils.getDirectoryCruiseInfo(this, tripId!!)
        val myFile = File(dir, "$recordId.pdf")
        Log.d("PATH", myFile.absolutePath)
        pdfView!!.fromUri(Uri.fromFile(myFile))
            .enableAnnotationRendering(true)
            .linkHandler { link ->
                val uri = link.link.uri
                // Links without a URI are internal: the viewer jumps to the destination page index
                // when one is present, otherwise the tap does nothing.
                if (uri == null) {
                    link.link.destPageIdx?.let { pdfView!!.jumpTo(it) }
                    return@linkHandler
                }
                // Links with a URI are handed to whichever app handles ACTION_VIEW.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(uri)
                )
                startActivity(intent)
            }
            .load()
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_view_daily_cruise
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {

            R.id.btn_back -> onBackPressed()
            R.id.btn_share -> share()
        }
    }

    override fun setOrientation() {
        // Intentionally left empty so the base class orientation handling is skipped.
    }

    private fun share() {
        // Without a record id there is no file name to share.
        if (recordId == null) return

        val context = this

        val dir = Utils.getDirectoryCruiseInfo(context, tripId!!)
        val myFile = File(dir, "$recordId.pdf")
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "message/rfc822"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, pageTitle)

        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The file is exposed through the FileProvider with the authority packageName plus
        // ".provider", and the read-permission flag lets the receiving app open that content URI.
        val contentUri = FileProvider.getUriForFile(
            context, application.packageName + ".provider", myFile
        )
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
        // If no app can handle the send, the ActivityNotFoundException is caught and reported with
        // a toast.
        try {
            startActivity(Intent.createChooser(sendIntent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }

    }


}
