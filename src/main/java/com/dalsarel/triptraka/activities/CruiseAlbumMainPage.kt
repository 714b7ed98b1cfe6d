package com.dalsarel.triptraka.activities

import android.view.View
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.fragments.BrCruiseAlbumFragment
import com.dalsarel.triptraka.fragments.CruiseAlbumFragment
import com.dalsarel.triptraka.widgets.CustomButtonWithIcon

/**
 * The cruise photo album. The grid itself is the album fragment, which casts its activity to this
 * class for updateSendPostcardUI and showUploadFailed.
 */
open class CruiseAlbumMainPage : BrBaseActivity() {

    lateinit var albumFragment: CruiseAlbumFragment
    lateinit var btnSendPostcard: CustomButtonWithIcon

    companion object {
        private const val REQUEST_GALLERY = 103
    }

    override fun iniData() {
        super.iniData()
        // The page has its own header, whose notification button subclasses can rebind in
        // iniViews.
        setHasToolbar(false)
        setPageTitle("Cruise Album")
        setAnalyticsScreenName("Cruise Album")
    }

    override fun iniViews() {
        super.iniViews()
        findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressed() }
        btnNotification = findViewById(R.id.btn_notification)
        btnNotification.setOnClickListener { brNavHelper.gotoNotificationPage() }
        btnSendPostcard = findViewById(R.id.btn_send_epostcard)
        btnSendPostcard.setOnClickListener { brNavHelper.gotoTripUpdatesGallery() }
        findViewById<View>(R.id.btn_add_photo).setOnClickListener {
            brNavHelper.gotoCustomGallery(REQUEST_GALLERY)
        }
        updateSendPostcardUI(0)

        albumFragment = BrCruiseAlbumFragment()
        supportFragmentManager.beginTransaction().replace(R.id.layout_album_container, albumFragment).commit()
    }

    /**
     * Called by the album fragment after each load with the number of photos. A postcard is made
     * from an album photo, so the button is enabled only when there is at least one.
     */
    fun updateSendPostcardUI(count: Int) {
        btnSendPostcard.setEnable(count > 0)
    }

    override fun onResume() {
        super.onResume()
        // Both values are set by the add-photo pages and the upload service for this page, and
        // are cleared here so each is handled once.
        if (mainApplication.albumNeedsReload) {
            mainApplication.albumNeedsReload = false
            // setUI reads the active trip again before it reloads the grid, so it is safe even
            // before the fragment's first load has finished.
            if (albumFragment.view != null) albumFragment.setUI()
        }
        if (mainApplication.messageInAlbumPage.isNotEmpty()) {
            val messageInAlbumPage = mainApplication.messageInAlbumPage
            mainApplication.messageInAlbumPage = ""
            showAlert(messageInAlbumPage, "")
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_cruise_album_main
    }
}
