/*
 * Extends the base survey setup by filling a layout with one rating-guide view for each entry in
 * the survey response's rating guide list, all sharing its width equally.
 */
package com.dalsarel.triptraka.activities

import android.widget.LinearLayout

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseSurvey
import com.dalsarel.triptraka.widgets.ViewRatingGuide

class OnboardQuestionnairePage : BaseSurvey() {

    override fun initializeSurvey() {
        super.initializeSurvey()

        createRatingGuide()
    }

    fun createRatingGuide() {
        // Throws if surveyResponse or its ratingGuide is null. An empty list adds no views.
        val ratingGuides = surveyResponse!!.ratingGuide!!
        val layout = findViewById<LinearLayout>(R.id.layout_rating_guide_first)

        for (guide in ratingGuides) {
            val uiGuide = ViewRatingGuide(this)
            uiGuide.setData(guide)
            layout.addView(uiGuide)

            // Zero width with weight 1 splits the space equally; for example, four guides each
            // take a quarter.
            val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.weight = 1.0f
            uiGuide.layoutParams = lp
        }
    }
}
