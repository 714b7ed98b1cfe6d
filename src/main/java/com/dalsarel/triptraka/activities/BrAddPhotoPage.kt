/*
 * Gates photo editing and uploading on the marketing-share choice. Before the parent's `editPhoto`
 * or `prepapreUploadPhoto` runs, it checks three things: whether the sheet was already shown,
 * whether the checkbox is ticked, and whether the saved flag is YES_ALWAYS or DONT_ASK. If none
 * holds, it shows `ShareMarketingFragment`. When the sheet calls `close()`, the page marks it
 * shown, sets the checkbox from the saved flag and re-enters the same path. `uploadPhoto` copies
 * the checkbox onto each upload.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.fragments.ShareMarketingFragment
import com.dalsarel.triptraka.helpers.BrPreferences
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.interfaces.OnCloseSheetListener
import com.dalsarel.triptraka.models.GalleryPicture
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.widgets.BrCheckbox

class BrAddPhotoPage : AddPhotoPage(), OnCloseSheetListener{

    lateinit var chkAllCompanyMarketing: CheckBox
    /**
     * Once this is true it stays true, because every later assignment keeps a true value; so the
     * sheet is shown at most once per page instance.
     */
    var isSharePopupShowed = false

    override fun iniViews() {
        super.iniViews()
        val btnShareAmaInfo= findViewById<ImageView>(R.id.btn_info_share_ama)
        chkAllCompanyMarketing = findViewById(R.id.chk_share_with_ama)
        chkAllCompanyMarketing.setOnClickListener(this)
        btnShareAmaInfo.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()
        if (BrAddPhotoPage@ sourceType == AddPhotoMultiplePage.SOURCE_TYPE_SHARE)
            findViewById<View>(R.id.btn_share_ema).visibility = View.GONE
        val preferences = BrPreferences(this)
        val flag = preferences.marketingFlag
        // The checkbox always starts ticked when the UI is set up.
        chkAllCompanyMarketing.isChecked = true
    }

    override fun editPhoto() {
        // Reloads the photo first: updates without a server id are found by `autoId`, and the rest
        // by `id` within `tripId`. Both paths require those ids to be non-null.
        if(tripUpdate!!.id == null){
            tripUpdate = TripRepository(this).findPhoto(tripUpdate!!.autoId!!)
        }else{
            tripUpdate = TripRepository(this).findPhoto(tripUpdate!!.id!!, tripId!!)
        }

        val preferences = BrPreferences(this)
        val flag = preferences.marketingFlag

        // A saved YES_ALWAYS or DONT_ASK counts as already answered; this step only ever sets the
        // value to true.
        if(!isSharePopupShowed){
            isSharePopupShowed = flag == TripUpdate.MarketingFlag.YES_ALWAYS.ordinal || flag == TripUpdate.MarketingFlag.DONT_ASK.ordinal
        }

        // Example: with the flag at YES_THIS_TIME, the box unticked and no earlier sheet, the
        // first call shows the sheet. When `close()` calls `editPhoto` again, the parent's
        // `editPhoto` runs.
        if(isSharePopupShowed || chkAllCompanyMarketing.isChecked){
            super.editPhoto()
        }else{
            isSharePopupShowed = true
            ShareMarketingFragment(this).show(supportFragmentManager, ShareMarketingFragment.TAG)
        }
    }

    override fun prepapreUploadPhoto() {
        val preferences = BrPreferences(this)
        val flag = preferences.marketingFlag


        // Uses the same gate as `editPhoto`, folded into one assignment; the result is false only
        // if every condition is false.
        isSharePopupShowed = if(isSharePopupShowed || chkAllCompanyMarketing.isChecked  || flag == TripUpdate.MarketingFlag.YES_ALWAYS.ordinal || flag == TripUpdate.MarketingFlag.DONT_ASK.ordinal){
            true
        }else{
            false
        }

        if(isSharePopupShowed){
            super.prepapreUploadPhoto()
        }else{
            isSharePopupShowed = true
            ShareMarketingFragment(this).show(supportFragmentManager, ShareMarketingFragment.TAG)
        }
    }

    override fun uploadPhoto(photoUpload: TripUpdate) {
        // Update marketing flag
        photoUpload.allowCompanyMarketing = findViewById<BrCheckbox>(R.id.chk_share_with_ama).isChecked

        // Call super
        super.uploadPhoto(photoUpload)
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.chk_share_with_ama -> {
                this.isAllowCompanyMarketing = chkAllCompanyMarketing.isChecked
            }

            R.id.btn_info_share_ama -> {
                showAlert(
                        getString(R.string.dialog_title_shareama).uppercase(),
                        getString(R.string.dialog_message_shareama)
                )
            }

            R.id.btn_preview_postcard -> {
                // Prefers the cropped URI. If `tripUpdate` exists, it replaces the path: its
                // remote image if set, otherwise its local image.
                val path = uriStringCropped ?: uriString
                val picture = GalleryPicture(path!!)
                tripUpdate?.let {
                    if (it.image.isNullOrEmpty()) picture.path = it.localImage!! else {
                        picture.path = it.image!!
                        picture.isRemote = true
                    }
                }

                val text = etCaption.text.toString()
                brNavHelper.gotoPostcardV2(picture, text)
            }
        }
    }

    override fun close() {
        // Set before re-entering so that the gate in `editPhoto` and `prepapreUploadPhoto` passes
        // and the sheet is not shown again.
        isSharePopupShowed = true
        // A yes in the sheet lets the company use this photo.
        chkAllCompanyMarketing.isChecked = BrPreferences(this).marketingFlag.let { it == TripUpdate.MarketingFlag.YES_ALWAYS.ordinal || it == TripUpdate.MarketingFlag.YES_THIS_TIME.ordinal }
        // A `sourceType` of 1 resumes the upload path; any other value resumes the edit path.
        if(BrAddPhotoPage@ sourceType == 1){
            prepapreUploadPhoto()
        }else{
            editPhoto()
        }
    }
}
