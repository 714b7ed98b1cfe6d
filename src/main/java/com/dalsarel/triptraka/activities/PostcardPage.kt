/*
 * Shows a postcard preview built from an image URI and caption passed in the intent, together with
 * the active trip. The trip is loaded on a background coroutine, and the postcard view is filled
 * on the UI thread once it has been laid out.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BrBaseActivity
import com.dalsarel.triptraka.helpers.BrDataManager
import com.dalsarel.triptraka.models.Trip
import com.dalsarel.triptraka.widgets.CustomPostcard
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PostcardPage : BrBaseActivity() {

    private var customPostcard: CustomPostcard? = null
    private var uriString: String? = null
    private var caption: String? = null
    private var selectedTrip: Trip? = null

    override fun iniData() {
        super.iniData()
        setPageTitle(getString(R.string.previewpostcard_title))
        setAnalyticsScreenName("Preview Postcard")

        setHasBack(true)
        // Both extras are read without defaults; setUI force-unwraps them, so a missing value
        // throws when the postcard is filled.
        uriString = intent.extras!!.getString("image_uri")
        caption = intent.extras!!.getString("caption")
    }

    override fun iniViews() {
        super.iniViews()
        customPostcard = findViewById(R.id.custom_postcard)
    }

    override fun setUI() {
        super.setUI()
        GlobalScope.launch {
            // Loads the trip for the stored active id off the main thread.
            selectedTrip = BrDataManager().trip(preferences.tripActiveId!!)
            runOnUiThread {
                // Posting waits until the view is attached and measured before the postcard sets
                // itself up and receives its data.
                customPostcard!!.post {
                    with(customPostcard!!) {
                        setUI()
                        setData(uriString!!, caption!!, selectedTrip!!)
                    }
                }
            }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit animation.
        overridePendingTransition(R.anim.zoom_in, R.anim.slide_down)
    }

    override fun contentLayoutResource(): Int {
        return R.layout.content_preview_postcard
    }
}
