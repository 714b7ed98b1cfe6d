/*
 * Adds a company-marketing share checkbox to the multi-photo page. It starts ticked, and each
 * click copies its state into the parent's `isAllowCompanyMarketing`. An info icon explains the
 * option, and the preview button opens a postcard built from the collage. `super.onClick` runs
 * first, so the parent still handles its own ids.
 */
package com.dalsarel.triptraka.activities

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.models.GalleryPicture
import java.util.Locale

open class BrAddPhotoMultiplePage : AddPhotoMultiplePage() {

    lateinit var chkAllCompanyMarketing: CheckBox

    override fun iniViews() {
        super.iniViews()

        chkAllCompanyMarketing = findViewById(R.id.chk_share_with_ama)
        chkAllCompanyMarketing.setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_info_share_ama).setOnClickListener(this)
        // The checkbox and the flag are set together so they agree before any click.
        chkAllCompanyMarketing.isChecked = true
        isAllowCompanyMarketing = true
    }

    override fun setUI() {
        super.setUI()
        // When `sourceType` is `SOURCE_TYPE_SHARE`, the `btn_share_ema` button is hidden.
        if (BrAddPhotoMultiplePage@ sourceType == AddPhotoMultiplePage.SOURCE_TYPE_SHARE)
            findViewById<View>(R.id.btn_share_ema).visibility = View.GONE
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when (v.id) {
            R.id.chk_share_with_ama -> {
                this.isAllowCompanyMarketing = chkAllCompanyMarketing.isChecked
            }

            R.id.btn_info_share_ama -> {
                showAlert(
                        getString(R.string.dialog_title_shareama).uppercase(Locale.getDefault()),
                        getString(R.string.dialog_message_shareama)
                )
            }

            R.id.btn_preview_postcard -> {
                val picture = GalleryPicture(collagePath)
                val text = etCaption.text.toString()
                // The last argument is true only when `collagePath` is non-null and non-empty.
                brNavHelper.gotoPostcardV2(picture, text, !collagePath.isNullOrEmpty())
            }
        }
    }
}
