/*
 * Shows a BaseSurvey screen titled as the health questionnaire and, once its views are set up,
 * logs a survey-open event on the active trip.
 */
package com.dalsarel.triptraka.activities

import com.dalsarel.triptraka.R
import com.dalsarel.triptraka.abstracts.BaseSurvey

class HealthQuestionnairePage  : BaseSurvey(){

    override fun iniData() {
        super.iniData()
        pageTitle = getString(R.string.br_ama_heathquestionnaire_title)
    }

    override fun iniViews() {
        super.iniViews()
        getActiveTrip()!!.logCustomEvent("survey_health_open")
    }
}
