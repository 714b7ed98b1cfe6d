/*
 * Displays a restaurant's dining menu PDF for the active trip, with no share or print actions.
 * iniData takes the menu id, title and restaurant id from intent extras and the trip id from
 * preferences, and setUI builds the file path from them.
 */
package com.dalsarel.triptraka.activities

import android.net.Uri
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.Utils
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class ViewDiningMenuPage: BrBaseActivity() {
    private var pdfView: PDFView? = null
    private var diningMenuId: String? = null
    private var diningMenuTitle: String? = null
    private var restaurantId: String? = null
    private var tripId: String? = null


    override fun contentLayoutResource(): Int {
        // Reuses the daily cruise layout, which supplies the pdfview this page looks up.
        return R.layout.content_view_daily_cruise
    }

    override fun setOrientation() {

    }

    override fun iniData() {
        super.iniData()
        setHasBack(true)
        setAnalyticsScreenName("View Dining Menu")

        this.diningMenuId = this.intent.getStringExtra("dining_menu_id")
        this.diningMenuTitle = this.intent.getStringExtra("dining_menu_title")
        this.restaurantId = this.intent.getStringExtra("restaurant_id")
        this.tripId = this.preferences.tripActiveId

        // A missing dining_menu_title extra is inserted as the text null, because a string
        // template renders null that way.
        this.pageTitle = getString(R.string.br_ama_viewdiningmenu_title).format("${diningMenuTitle}")
    }

    override fun iniViews() {
        super.iniViews()
        pdfView = findViewById(R.id.pdfview)
    }

    override fun setUI() {
        super.setUI()

        // Menus are stored per trip and restaurant, and the file is <diningMenuId>.pdf inside that
        // directory; a missing trip or restaurant id throws here.
        val directory = Utils.getDirectoryDiningMenu(this, tripId!!, restaurantId!!)
        val file = File(directory, "${diningMenuId}.pdf")
        pdfView!!
            .fromUri(Uri.fromFile(file))
            .load()
    }
}
