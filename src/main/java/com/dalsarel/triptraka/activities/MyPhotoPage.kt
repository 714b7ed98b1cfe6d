/*
 * Loads the photo record passed in the "tripupdate" extra, fills the caption field and visibility
 * box from it in updateUI, and on the toolbar action writes them back into that same record in
 * prepareEditData. Saving and deleting both end in editPhoto, which marks the album for reload,
 * returns the launching intent as an OK result and closes the page. The code dereferences
 * tripUpdate with !!, so it relies on the caller supplying the extra. Subclasses can override
 * updateUI and prepareEditData.
 */
package com.dalsarel.triptraka.activities

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate

/**
 * Shows one album photo and lets its caption and album visibility be edited, or the photo be
 * deleted. The change is stored locally and sent later by the photo sync. The photo opens full
 * screen (ViewImagePage) and on the map (PhotoMapPage).
 */
open class MyPhotoPage : BrBaseActivity() {
    lateinit var etCaption: EditText
    lateinit var chkboxDisplay: CheckBox
    /**
     * Null until iniData reads it from the intent; the record is edited in place and saved back
     * through TripRepository.
     */
    var tripUpdate: TripUpdate? = null

    override fun contentLayoutResource(): Int {
        return R.layout.content_myphoto
    }

    override fun iniData() {
        super.iniData()
        analyticsScreenName = "My Photo"
        hasBack = true
        hasButtonAction = true
        pageTitle = ""
        tripUpdate = intent.getParcelableExtra("tripupdate")
    }

    override fun iniViews() {
        super.iniViews()
        etCaption = findViewById(R.id.et_caption)
        chkboxDisplay = findViewById(R.id.chk_display)
        findViewById<View>(R.id.img_photo).setOnClickListener(this)
        findViewById<View>(R.id.btn_photo_map).setOnClickListener(this)
        findViewById<View>(R.id.btn_delete).setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()
        updateUI()
    }

    open fun updateUI() {
        etCaption.setText(tripUpdate!!.message)
        // A null visibility leaves the checkbox as the layout sets it, rather than forcing it off.
        if (tripUpdate!!.visible != null)
            chkboxDisplay.isChecked = tripUpdate!!.visible!!
        val imgPhoto = findViewById<ImageView>(R.id.img_photo)
        // A photo with a local file shows from that file; otherwise the server image loads through
        // the url GlideHelper builds.
        if (tripUpdate!!.localImage.isNullOrEmpty())
            GlideApp.with(this).load(GlideHelper(this).getGlideUrl(tripUpdate!!.image)).into(imgPhoto)
        else
            GlideApp.with(this).load(tripUpdate!!.localImage).into(imgPhoto)
    }

    open fun prepareEditData() {
        showLoadingMain(true)
        val tripUpdate = this.tripUpdate!!
        tripUpdate.message = etCaption.text.toString()
        tripUpdate.visible = chkboxDisplay.isChecked
        // A photo still pending upload keeps its current flag and sync status and is saved through
        // updatePhotoSync; any other is flagged EDIT with status NOT_STARTED so the photo sync
        // picks it up.
        if (!tripUpdate.isPendingUpload) {
            tripUpdate.flag = TripUpdate.Flag.EDIT.ordinal
            tripUpdate.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
            TripRepository(this).updatePhoto(tripUpdate)
        } else {
            TripRepository(this).updatePhotoSync(tripUpdate)
        }
        editPhoto()
    }

    fun editPhoto() {
        // CruiseAlbumMainPage reads and clears this flag on resume and then reloads its grid.
        mainApplication.albumNeedsReload = true
        showLoadingMain(false)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * A photo the server never received only leaves the local album. Any other is flagged DELETE
     * for the photo sync, which removes it on the server and then locally.
     */
    fun deletePhoto() {
        val tripUpdate = this.tripUpdate!!
        // A null id means the server never assigned one, so the record is found by its local
        // autoId.
        if (tripUpdate.id == null) {
            TripRepository(this).deleteUnsyncPhoto(tripUpdate.autoId!!)
        } else {
            tripUpdate.flag = TripUpdate.Flag.DELETE.ordinal
            tripUpdate.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
            TripRepository(this).updatePhoto(tripUpdate)
            // Unlike an edit, a delete starts the sync check right away.
            BrDataManager().checkSyncTask()
        }
        editPhoto()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.btn_toolbar_action -> prepareEditData()
            R.id.btn_display_online_album -> chkboxDisplay.isChecked = !chkboxDisplay.isChecked
            R.id.btn_send_epostcard -> brNavHelper.gotoAddPhoto(tripUpdate!!, AddPhotoMultiplePage.SOURCE_TYPE_SHARE, 104)
            R.id.img_photo -> brNavHelper.gotoViewImage(tripUpdate!!.autoId!!, 102)
            R.id.btn_photo_map -> brNavHelper.gotoPhotoMap(tripUpdate!!)
            R.id.btn_delete -> {
                // The photo is deleted only from the dialog's confirm action; cancel just closes
                // the dialog.
                val dialog = showAlertQuestion("", getString(R.string.myphoto_dialog_delete_message), "")
                dialog.setConfirmationText(getString(R.string.button_delete))
                dialog.setCancelText(getString(R.string.button_cancel))
                dialog.setOnClickListener({
                    dialog.dismiss()
                    deletePhoto()
                }, {
                    dialog.dismiss()
                })
            }
        }
    }
}
