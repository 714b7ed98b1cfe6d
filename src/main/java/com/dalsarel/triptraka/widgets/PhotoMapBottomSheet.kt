/*
 * Shows a trip update in a bottom sheet: the constructors inflate the layout and bind its views,
 * setAnchorView attaches an AnchorSheetBehavior to the inner sheet view, and setSheetData fills
 * the date, text and banner. The behavior field is lateinit, so setAnchorView must run before
 * sheetClose, behaviourState or setBehaviourState, or those calls throw.
 */
package com.dalsarel.triptraka.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.bumptech.glide.load.model.GlideUrl
import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.helpers.GlideApp
import com.dalsarel.triptraka.helpers.GlideHelper
import com.dalsarel.triptraka.models.POI
import com.dalsarel.triptraka.models.TripUpdate

open class PhotoMapBottomSheet: CoordinatorLayout{

    private lateinit var txtSheetTitle: TextView
    private lateinit var txtSheetDate: TextView
    private lateinit var txtDescription: TextView
    private lateinit var mainView: View
    lateinit var bsBehavior: AnchorSheetBehavior<*>
    private lateinit var imgBanner: ImageView
    private var poiSelected: POI? = null

    constructor(ctx: Context): super(ctx){
        iniViews()
    }
    constructor(ctx: Context, attrs: AttributeSet): super(ctx, attrs){
        iniViews()
    }

    open fun iniViews(){
        // Inflates with this view as the parent, so the layout's children are attached here and
        // the findViewById calls below search them; an override must keep these ids.
        View.inflate(this.getContext(), R.layout.sheet_photo_map, this)
        mainView = findViewById(R.id.bottomsheet_map)
        txtSheetTitle = findViewById(R.id.txt_title)
        txtSheetDate = findViewById(R.id.txt_date)
        txtDescription = findViewById(R.id.txt_sheet_description)
        val btnClose = findViewById<ImageView>(R.id.btn_sheet_close)
        imgBanner = findViewById(R.id.img_sheet_banner)
        btnClose.setOnClickListener{
            sheetClose()
        }

    }

    open fun sheetClose(){
        // Collapse (4) the sheet when it is in state 6 or 3
        if(bsBehavior.state == 6 || bsBehavior.state == 3){
            bsBehavior.state = 4
        }
    }

    fun setSheetData(tripUpdate: TripUpdate){
        txtSheetDate.text = tripUpdate.readableDate()
        // The title is always blanked, so a title left from an earlier item never shows beside
        // this update.
        txtSheetTitle.text = ""
        txtDescription.text = tripUpdate.message
        val url: GlideUrl? = GlideHelper(context).getGlideUrl(tripUpdate.image)
        // If the URL is null or the load fails, Glide puts the error drawable in the banner
        // instead.
        GlideApp.with(this)
            .load(url)
            .error(R.drawable.ic_no_image_banner)
            .into(imgBanner)
    }

    fun setAnchorView(anchorSheetCallback: AnchorSheetBehavior.AnchorSheetCallback){
        // Looks up the behavior for mainView and starts it in state 4 with a peek height of 0
        // before the callback is attached.
        bsBehavior = AnchorSheetBehavior.from(mainView)
        bsBehavior.setPeekHeight(0)
        bsBehavior.setState(4)
        bsBehavior.setAnchorOffset(0.3f)
        bsBehavior.setAnchorSheetCallback(anchorSheetCallback)
    }

    fun behaviourState(): Int{
        return bsBehavior.state
    }

    fun setBehaviourState(state: Int){
        bsBehavior.state = state
    }
}
