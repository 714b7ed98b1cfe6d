/*
 * Shows an HTML message taken from the FeatureButtonItem passed in the "feature_button" extra. It
 * can also show a bottom bar with a continue button and a don't-show checkbox. iniData must fill
 * featureButtonData and content before setUI reads them. Continue opens the map and finishes this
 * page. The checkbox writes the item's dont_show flag through FeatureRepository.
 */
package com.dalsarel.triptraka.activities

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.repository.FeatureRepository
import com.dalsarel.triptraka.models.FeatureButtonItem
import com.dalsarel.triptraka.models.Trip

class ItineraryMapMessagePage : BrBaseActivity() {

    private var content: String = ""
    private var trip: Trip? = null
    private lateinit var vgLayoutBottom: ViewGroup
    private lateinit var chkDontShow: CheckBox
    private lateinit var txtData: TextView

    private lateinit var featureButtonData: FeatureButtonItem

    override fun iniData() {
        super.iniData()

        setAnalyticsScreenName("Itinerary Map Message")

        setPageTitle(getString(R.string.itinerarymessage_title))
        setHasNotification(false)
        setHasBack(true)

        // The page cannot run without this extra; the !! throws if it is absent.
        featureButtonData = intent.getParcelableExtra("feature_button")!!

        // With no message, content stays empty and setUI shows blank text.
        if(featureButtonData.onShowMessage != null)
            content = featureButtonData.onShowMessage!!
    }

    override fun iniViews() {
        super.iniViews()

        txtData = findViewById(R.id.txt_data)
        val btnContinue: Button = findViewById(R.id.btn_continue)
        vgLayoutBottom = findViewById(R.id.layout_bottom_menu)
        chkDontShow = findViewById(R.id.chk_dont_show)

        btnContinue.setOnClickListener(this)
        chkDontShow.setOnClickListener(this)
    }

    override fun setUI() {
        super.setUI()

        txtData.text = Html.fromHtml(content)

        // The bottom bar is hidden only when onMessageContinue is explicitly false; null or true
        // keeps it visible.
        if(featureButtonData.onMessageContinue != null)
            if(!featureButtonData.onMessageContinue!!)
                vgLayoutBottom.visibility = View.GONE
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when(v.id){
            R.id.btn_continue ->{
                brNavHelper.gotoMap(false)
                finish()
            }

            R.id.chk_dont_show ->{
                // Each click writes the checkbox's current state, so unchecking stores false
                // again; the change is saved at once rather than when the page closes.
                featureButtonData.dont_show = chkDontShow.isChecked
                val repository = FeatureRepository(this)
                repository.updateFeatureButtonData(featureButtonData)
            }
        }
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_itinerary_message
    }

    override fun onBackPressed() {
        // The custom transition is applied after the base back handling closes the page.
        super.onBackPressed()

        overridePendingTransition(
            R.anim.zoom_in,
            R.anim.slide_down
        )
    }
}
