/*
 * Extends the photo page with a checkbox for sharing with the company, an info button and two more
 * buttons. Each click goes to onClick. prepareEditData copies the caption, visibility and sharing
 * choice into tripUpdate, saves it through TripRepository and then calls editPhoto. updateUI
 * restores the checkbox from the saved value.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.ImageView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.repository.TripRepository
import com.dalsarel.triptraka.models.TripUpdate
import com.dalsarel.triptraka.widgets.BrButton
import com.dalsarel.triptraka.widgets.BrCheckbox

class BrMyPhotoPage: MyPhotoPage() {
    override fun iniViews() {
        super.iniViews()
        // super.onClick runs first for every click, and only the info button has extra handling
        // here.
        findViewById<View>(R.id.btn_display_online_album).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_info_share_ama).setOnClickListener(this)

        findViewById<BrButton>(R.id.btn_send_epostcard).setOnClickListener(this)
    }

    override fun prepareEditData() {
        showLoadingMain(true)

        val message = etCaption.text.toString()
        val tripUpdate = this.tripUpdate!!
        tripUpdate.message = message
        tripUpdate.visible = chkboxDisplay.isChecked
        tripUpdate.allowCompanyMarketing = findViewById<BrCheckbox>(R.id.chk_share_with_ama).isChecked

        // An already uploaded photo is flagged EDIT and its sync status is reset, while a pending
        // upload keeps its flags and goes through updatePhotoSync.
        if(!tripUpdate.isPendingUpload){
            tripUpdate.flag = TripUpdate.Flag.EDIT.ordinal
            tripUpdate.syncStatus = TripUpdate.SyncStatus.NOT_STARTED.ordinal
            TripRepository(this).updatePhoto(tripUpdate)
        } else {
            TripRepository(this).updatePhotoSync(tripUpdate)
        }
        this.tripUpdate = tripUpdate

        editPhoto()
    }

    override fun updateUI() {
        super.updateUI()
        // A null consent leaves the checkbox in its current state.
        if(tripUpdate!!.allowCompanyMarketing!=null)
            findViewById<BrCheckbox>(R.id.chk_share_with_ama)!!.isChecked = tripUpdate!!.allowCompanyMarketing!!
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id) {
            R.id.btn_info_share_ama -> showAlert(getString(R.string.dialog_title_shareama).uppercase(), getString(R.string.dialog_message_shareama))
        }
    }
}
